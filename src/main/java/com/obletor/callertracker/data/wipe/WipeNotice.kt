package com.obletor.callertracker.data.wipe

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * A small, durable note that a wipe happened and why: a reason and a timestamp and nothing
 * else.
 *
 * Kept in its OWN [SharedPreferences] file, so it is not removed together with the session
 * data the wipe clears.
 *
 * [consume] returns the note AND clears it, so a single wipe produces exactly one notice.
 * [peek] reads it without clearing it.
 */
object WipeNotice {

    private const val FILE = "caller_tracker_wipe_notice"
    private const val KEY_REASON = "reason"
    private const val KEY_AT = "at"
    private const val TAG = "WipeNotice"

    /**
     * Writing again replaces any earlier pending note, so only the latest wipe's reason and time
     * survive.
     */
    fun record(context: Context, reason: String, atMillis: Long = System.currentTimeMillis()) {
        runCatching {
            prefs(context).edit()
                .putString(KEY_REASON, reason)
                .putLong(KEY_AT, atMillis)
                .apply()
        }.onFailure { t ->
            // Failing to note the wipe is not worth failing the wipe.
            Log.w(TAG, "could not record wipe notice: ${t.javaClass.simpleName}")
        }
    }

    /** The reason, WITHOUT consuming it; null when nothing is pending. */
    fun peek(context: Context): String? = runCatching {
        // A missing, empty or whitespace-only reason counts as nothing pending. A reason that is
        // returned has been trimmed.
        prefs(context).getString(KEY_REASON, null)?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    /**
     * The reason of the most recent wipe, consumed so it can be shown exactly once. Returns
     * null when nothing is pending.
     */
    fun consume(context: Context): String? {
        // A blank stored reason returns null here without clearing anything.
        val reason = peek(context) ?: return null
        // apply() updates the in-memory values at once, so a peek right after this returns null
        // even before the disk write finishes.
        clear(context)
        return reason
    }

    /** Forget any pending note without reading it. */
    fun clear(context: Context) {
        runCatching {
            prefs(context).edit().remove(KEY_REASON).remove(KEY_AT).apply()
        }.onFailure { t ->
            Log.w(TAG, "could not clear wipe notice: ${t.javaClass.simpleName}")
        }
    }

    /**
     * Resolved through the application context, so every caller opens the same private file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Whether [reason] is the one recorded for the dead-man wipe. */
    fun isDeadMan(reason: String?): Boolean = reason == "dead_man"
}
