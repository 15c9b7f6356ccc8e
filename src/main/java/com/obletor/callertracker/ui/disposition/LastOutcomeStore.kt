package com.obletor.callertracker.ui.disposition

import android.content.Context
import com.obletor.callertracker.data.Disposition

/**
 * Remembers the outcome of the most recent **connected** call (duration > 0).
 * A "not_reachable" outcome never overwrites the memory.
 */
object LastOutcomeStore {

    private const val PREFS = "disposition_memory"
    private const val KEY_LAST_CONNECTED = "last_connected_outcome"

    /** The last connected-call outcome, or null if none recorded yet. */
    fun get(context: Context): String? = try {
        val v = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_CONNECTED, null)
        // The value is rechecked on read, so a stored value that fails Disposition.isValid or
        // equals "not_reachable" comes back as null.
        if (Disposition.isValid(v) && v != "not_reachable") v else null
    } catch (_: Throwable) {
        null
    }

    /** Store [outcome] as the last connected-call outcome. No-op for non-connected calls. */
    fun remember(context: Context, outcome: String?, durationSec: Int) {
        if (durationSec <= 0) return                       // only a call that actually connected
        // This mirrors the checks in get.
        if (!Disposition.isValid(outcome) || outcome == "not_reachable") return
        try {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_LAST_CONNECTED, outcome).apply()
        } catch (_: Throwable) { /* SharedPrefs unavailable - skip silently */ }
    }

    /** Wipe the remembered outcome. */
    fun clear(context: Context) {
        try {
            // This clears the whole preferences file, not only KEY_LAST_CONNECTED.
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().clear().apply()
        } catch (_: Throwable) { /* skip */ }
    }
}
