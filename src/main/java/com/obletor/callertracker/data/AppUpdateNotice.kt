package com.obletor.callertracker.data

import android.content.Context
import android.util.Log

/**
 * Exactly one update notice, kept in its own SharedPreferences file.
 *
 * Every step here swallows errors on purpose. The notice is advisory; nothing may
 * depend on it being readable.
 */
object AppUpdateNotice {
    private const val TAG = "AppUpdateNotice"
    private const val PREFS = "app_update_notice"
    private const val KEY_MESSAGE = "message"
    private const val KEY_URL = "url"

    data class Notice(val message: String, val url: String?)

    /** Whether a notice is known to be stored; null until it is first read or written. */
    @Volatile private var cachedSet: Boolean? = null

    /**
     * A null, blank or whitespace-only message is ignored and leaves any stored notice as it was.
     */
    fun record(context: Context, message: String?, url: String?) {
        val m = message?.trim()
        if (m.isNullOrEmpty()) return
        try {
            // The URL is stored only when it starts with "http"; otherwise null is written, which
            // drops any older link.
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_MESSAGE, m)
                .putString(KEY_URL, url?.trim()?.takeIf { it.startsWith("http") })
                .apply()
            cachedSet = true
        } catch (t: Throwable) {
            Log.w(TAG, "could not store the update notice: ${t.javaClass.simpleName}")
        }
    }

    fun clear(context: Context) {
        // Skips the write only once a read or clear has shown nothing is stored; while the cache
        // is still null, it clears.
        if (cachedSet == false) return
        try {
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().clear().apply()
            cachedSet = false
        } catch (_: Throwable) {
            // A surviving notice is not worth crashing a screen over.
        }
    }

    fun current(context: Context): Notice? {
        return try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val message = prefs.getString(KEY_MESSAGE, null)
            // Every read refreshes the cache, so a later clear() can skip work only after an
            // actual read or clear.
            cachedSet = message != null
            message?.let { Notice(it, prefs.getString(KEY_URL, null)) }
        } catch (t: Throwable) {
            // An unreadable store means no banner, not a crash.
            null
        }
    }
}
