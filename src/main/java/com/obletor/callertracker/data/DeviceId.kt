package com.obletor.callertracker.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Mints the per-install device id once and keeps it in EncryptedSharedPreferences,
 * falling back to plain SharedPreferences when the encrypted store cannot be opened.
 */
object DeviceId {
    private const val TAG = "DeviceId"
    private const val FILE_ENCRYPTED = "caller_tracker_device"
    private const val FILE_PLAIN = "caller_tracker_device_plain"
    private const val KEY_ID = "device_id"

    @Volatile private var cached: String? = null

    @JvmStatic
    fun get(context: Context): String {
        cached?.let { return it }
        synchronized(this) {
            // Checked again inside the lock so two first callers cannot mint two different ids.
            cached?.let { return it }
            val app = context.applicationContext
            val prefs = open(app)
            // A blank stored value counts as absent and is replaced by a fresh id.
            val existing = prefs.getString(KEY_ID, null)?.trim()?.takeIf { it.isNotEmpty() }
            val id =
                existing
                    ?: UUID.randomUUID().toString().also {
                        // apply() writes in the background; the cached value serves every later
                        // call in this process.
                        prefs.edit().putString(KEY_ID, it).apply()
                        Log.i(TAG, "device id created")
                    }
            cached = id
            return id
        }
    }

    /**
     * Opens the encrypted store. If that fails, only the encrypted file is deleted and
     * opened again; if it still fails, a plain SharedPreferences file is used instead.
     */
    private fun open(app: Context): SharedPreferences {
        openEncrypted(app)?.let { return it }
        Log.w(TAG, "EncryptedSharedPreferences failed; recreating keyset")
        try {
            // Deleting the file drops any id kept in it, so get() mints a new one afterwards.
            app.deleteSharedPreferences(FILE_ENCRYPTED)
        } catch (_: Throwable) {
            // The retry below decides the outcome.
        }
        openEncrypted(app)?.let { return it }
        Log.e(TAG, "falling back to unencrypted device-id storage")
        // The plain file never holds ids from the encrypted file, so falling back here also yields
        // a new id.
        return app.getSharedPreferences(FILE_PLAIN, Context.MODE_PRIVATE)
    }

    private fun openEncrypted(app: Context): SharedPreferences? =
        try {
            val masterKey =
                MasterKey.Builder(app)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

            EncryptedSharedPreferences.create(
                app,
                FILE_ENCRYPTED,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "openEncrypted failed: ${t.javaClass.simpleName}: ${t.message}")
            null
        }
}
