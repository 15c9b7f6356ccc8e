package com.obletor.callertracker.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlin.jvm.JvmStatic

/**
 * Persists the bearer session token.
 *
 * The token is kept in [EncryptedSharedPreferences]. If secure storage cannot be created
 * on this device, the store falls back to plain preferences and logs it.
 */
class TokenStore private constructor(
    private val prefs: SharedPreferences,
    /** Whether storage is actually encrypted. false only on the error fallback path. */
    val isEncrypted: Boolean,
) {
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit { if (value == null) remove(KEY_TOKEN) else putString(KEY_TOKEN, value) }

    /**
     * Returns 0 when no session is saved or after clear.
     */
    val userId: Long
        get() = prefs.getLong(KEY_USER_ID, 0L)

    val name: String?
        get() = prefs.getString(KEY_NAME, null)

    val username: String?
        get() = prefs.getString(KEY_USERNAME, null)

    /**
     * A blank token counts as logged out, matching authHeaderOrNull.
     */
    val isLoggedIn: Boolean
        get() = !token.isNullOrBlank()

    /**
     * The contact-number policy: "full" or "masked". A blank value removes it.
     */
    var numberPolicy: String?
        get() = prefs.getString(KEY_NUMBER_POLICY, null)
        set(value) = prefs.edit {
            if (value.isNullOrBlank()) remove(KEY_NUMBER_POLICY) else putString(KEY_NUMBER_POLICY, value)
        }

    /**
     * All four keys are written in one edit. A null name or username removes that key.
     * numberPolicy is left as it was.
     */
    fun saveSession(token: String, userId: Long, name: String?, username: String?) {
        prefs.edit {
            putString(KEY_TOKEN, token)
            putLong(KEY_USER_ID, userId)
            putString(KEY_NAME, name)
            putString(KEY_USERNAME, username)
        }
    }

    /**
     * Also drops numberPolicy, which saveSession never touches.
     */
    fun clear() {
        prefs.edit {
            remove(KEY_TOKEN)
            remove(KEY_USER_ID)
            remove(KEY_NAME)
            remove(KEY_USERNAME)
            remove(KEY_NUMBER_POLICY)
        }
    }

    /**
     * The exact `Authorization` header value — `Bearer <token>` — or null when there is no
     * usable token. A blank token counts as absent.
     */
    fun authHeaderOrNull(): String? = token?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }

    companion object {
        private const val TAG = "TokenStore"
        private const val FILE_ENCRYPTED = "caller_tracker_session"
        private const val FILE_PLAIN = "caller_tracker_session_plain"

        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_NAME = "name"
        private const val KEY_USERNAME = "username"
        private const val KEY_NUMBER_POLICY = "number_policy"

        @Volatile private var INSTANCE: TokenStore? = null

        @JvmStatic
        fun get(context: Context): TokenStore =
            INSTANCE ?: synchronized(this) {
                // The second null check under the lock stops two threads from building separate
                // stores. The application context avoids holding on to an Activity.
                INSTANCE ?: create(context.applicationContext).also { INSTANCE = it }
            }

        private fun create(app: Context): TokenStore {
            openEncrypted(app)?.let { return TokenStore(it, isEncrypted = true) }

            // One recovery pass, then fall back to plain storage.
            Log.w(TAG, "EncryptedSharedPreferences failed; recreating keyset")
            // A failure while wiping is swallowed so the second open attempt still runs.
            runCatching {
                // Deleting the encrypted file discards any saved token, so the user must sign in
                // again.
                app.deleteSharedPreferences(FILE_ENCRYPTED)
                // Wipe the stored master key prefs so the next attempt starts fresh.
                app.getSharedPreferences("_androidx_security_master_key_", Context.MODE_PRIVATE)
                    .edit().clear().apply()
            }
            // Second and last encrypted attempt; a failure here drops to plain storage.
            openEncrypted(app)?.let { return TokenStore(it, isEncrypted = true) }

            Log.e(TAG, "Falling back to unencrypted session storage")
            // A separate file name keeps plain storage from reading the encrypted file.
            return TokenStore(app.getSharedPreferences(FILE_PLAIN, Context.MODE_PRIVATE), isEncrypted = false)
        }

        /**
         * Any exception from key or file setup is logged and turned into null so create can retry.
         */
        private fun openEncrypted(app: Context): SharedPreferences? = runCatching {
            val key = MasterKey.Builder(app)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                app,
                FILE_ENCRYPTED,
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }.onFailure { Log.w(TAG, "openEncrypted failed: ${it.javaClass.simpleName}: ${it.message}") }.getOrNull()
    }
}
