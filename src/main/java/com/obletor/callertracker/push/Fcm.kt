package com.obletor.callertracker.push

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

/**
 * Firebase Cloud Messaging, kept Firebase-optional: if FCM isn't present/initialized, calls here
 * fail soft (false / null) instead of crashing the app.
 */
object Fcm {

    private const val TAG = "Fcm"
    private const val PREFS = "caller_tracker_push"

    // token cache + registration bookkeeping
    private const val KEY_TOKEN = "token"
    private const val KEY_REGISTERED_TOKEN = "registered_token"
    private const val KEY_REGISTERED_USER = "registered_user_id"
    private const val KEY_REGISTERED_AT = "registered_at"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True when Firebase is already initialized or can be initialized now. */
    fun isAvailable(context: Context): Boolean = try {
        val app = context.applicationContext
        // An existing app short-circuits initialization. initializeApp returning null counts as
        // unavailable.
        FirebaseApp.getApps(app).isNotEmpty() || FirebaseApp.initializeApp(app) != null
    } catch (t: Throwable) {
        Log.i(TAG, "FCM unavailable: ${t.javaClass.simpleName}")
        false
    }

    /**
     * Fetch the current FCM registration token, or null when Firebase is unavailable or the fetch
     * fails.
     */
    suspend fun fetchToken(context: Context): String? {
        if (!isAvailable(context)) return null
        return try {
            // The listener can fire after the coroutine is cancelled. The isActive check stops a
            // resume on a cancelled continuation.
            val token = suspendCancellableCoroutine<String?> { cont ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (!cont.isActive) return@addOnCompleteListener
                    if (task.isSuccessful) cont.resume(task.result) else {
                        Log.i(TAG, "token fetch failed: ${task.exception?.javaClass?.simpleName}")
                        cont.resume(null)
                    }
                }
            }
            // Blank tokens are treated as no token and never cached, matching the filter in
            // cachedToken.
            if (token.isNullOrBlank()) null else token.also { cacheToken(context, it) }
        } catch (t: Throwable) {
            Log.i(TAG, "token fetch threw: ${t.javaClass.simpleName}")
            null
        }
    }

    fun cachedToken(context: Context): String? =
        prefs(context).getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun cacheToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    /** Whether this exact token is already registered against this exact user — skip re-registering. */
    fun isRegistered(context: Context, userId: Long, token: String): Boolean {
        val p = prefs(context)
        // With nothing stored the token comparison already fails, because the token argument is
        // non-null.
        return p.getString(KEY_REGISTERED_TOKEN, null) == token &&
            p.getLong(KEY_REGISTERED_USER, -1L) == userId
    }

    /**
     * The token, user and time are written in one edit, so they are committed together. apply()
     * persists asynchronously.
     */
    fun markRegistered(context: Context, userId: Long, token: String) {
        prefs(context).edit()
            .putString(KEY_REGISTERED_TOKEN, token)
            .putLong(KEY_REGISTERED_USER, userId)
            .putLong(KEY_REGISTERED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * This clears only the registration record. The cached token stays, so the next isRegistered
     * check returns false and registration runs again.
     */
    fun clearRegistration(context: Context) {
        prefs(context).edit()
            .remove(KEY_REGISTERED_TOKEN)
            .remove(KEY_REGISTERED_USER)
            .remove(KEY_REGISTERED_AT)
            .apply()
    }
}
