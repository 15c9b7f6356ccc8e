package com.obletor.callertracker.ui.calling

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.content.ContextCompat
import com.obletor.callertracker.service.ModernCallStateCallback

/**
 * Tracks telephony call state (idle → ringing → offhook → idle).
 *
 * Every restriction is handled (graceful degradation, never a crash):
 *   - `READ_PHONE_STATE` denied → [start] returns false.
 *   - Devices without a telephony engine → [TelephonyManager] is null;
 *     [start] returns false, no exception.
 *   - Registration uses [TelephonyCallback] on API 31+ and the legacy
 *     [PhoneStateListener] below 31 — no reflection against hidden APIs.
 */
internal class CallStateWatcher(context: Context) {
    private val app = context.applicationContext // no Activity leak

    private var telephony: TelephonyManager? = null
    private var legacyListener: PhoneStateListener? = null
    /**
     * Cast back to TelephonyCallback only behind the API 31 check in stop.
     */
    private var modernCallback: Any? = null // TelephonyCallback, API 31+ only
    var isWatching: Boolean = false
        private set

    /**
     * Register for call-state updates. Returns true if watching, false if the
     * permission is missing, there is no telephony engine, or registration
     * failed. Never throws. A second call while watching is a no-op.
     */
    fun start(onState: (state: Int) -> Unit): Boolean {
        // Returns true without re-registering, so the onState passed here is ignored and the first
        // callback stays active.
        if (isWatching) return true
        // The manager is cached after the first successful lookup, and stop reuses it to
        // unregister.
        val tm = telephony ?: app.getSystemService(TelephonyManager::class.java)?.also { telephony = it }
        if (tm == null) {
            // No telephony engine: degrade without throwing.
            Log.i(TAG, "no TelephonyManager on this device; not watching call state")
            return false
        }
        // Checked on every start because permission can be revoked between calls.
        if (!hasPermission()) {
            Log.i(TAG, "READ_PHONE_STATE not granted; not watching call state")
            return false
        }
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cb = ModernCallStateCallback(onState)
                // The main executor delivers state changes on the main thread.
                tm.registerTelephonyCallback(ContextCompat.getMainExecutor(app), cb)
                modernCallback = cb
            } else {
                @Suppress("DEPRECATION")
                val listener = object : PhoneStateListener() {
                    @Deprecated("legacy API <31")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) = onState(state)
                }
                @Suppress("DEPRECATION")
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
                legacyListener = listener
            }
            // Set only after registration succeeds, so any failure leaves this false and start can
            // be retried.
            isWatching = true
            true
        } catch (e: SecurityException) {
            // Permission revoked between check and register, or denied by the system.
            Log.i(TAG, "call-state registration denied", e)
            false
        } catch (t: Throwable) {
            // Never throw into the app.
            Log.w(TAG, "call-state registration failed", t)
            false
        }
    }

    fun stop() {
        try {
            val tm = telephony
            val cb = modernCallback
            // Each registration kind is checked on its own, and start sets only one of the two
            // fields.
            if (tm != null && cb != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                tm.unregisterTelephonyCallback(cb as TelephonyCallback)
            }
            val listener = legacyListener
            if (tm != null && listener != null) {
                @Suppress("DEPRECATION")
                tm.listen(listener, PhoneStateListener.LISTEN_NONE)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "unregister failed", t)
        } finally {
            modernCallback = null
            legacyListener = null
            isWatching = false
        }
    }

    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(app, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED

    private companion object {
        const val TAG = "CallStateWatcher"
    }
}
