/*
 * Stores a CallingSession as flat SharedPreferences keys under an active flag. load rebuilds the
 * session, filling in defaults for missing keys, and on a failed read it wipes the store and
 * returns null. save writes every field plus the wall-clock save time. On load, afterAbsence
 * compares that save time with now, so a long gap is not counted as active time. clear removes
 * every key in the file, including the flag, so a cleared store loads as null.
 */
package com.obletor.callertracker.ui.calling

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.UUID

/**
 * Keeps the active [CallingSession] in SharedPreferences so the call loop can continue from
 * the last saved position after the process is killed.
 */
object CallingSessionStore {
    private const val TAG = "CallingSessionStore"
    private const val PREFS = "calling_session"

    /** Most recent visited lead ids kept when saving. */
    const val MAX_VISITED = 900

    private const val KEY_ACTIVE = "active"
    private const val KEY_ID = "session_id"
    private const val KEY_STARTED_AT = "started_at"
    private const val KEY_ACTIVE_MILLIS = "active_millis"
    private const val KEY_RESUMED_AT = "resumed_at"
    private const val KEY_CALLS = "calls_placed"
    private const val KEY_CONNECTED = "connected"
    private const val KEY_LEAD_ID = "current_lead_id"
    private const val KEY_POSITION = "current_position"
    private const val KEY_VISITED = "visited"
    private const val KEY_AWAIT_LEAD = "await_lead_id"
    private const val KEY_AWAIT_STARTED = "await_started_at"
    private const val KEY_AWAIT_CRUMB = "await_pending_call_id"
    private const val KEY_SAVED_AT = "saved_at"

    /** Two hours. */
    private const val MAX_ABSENCE_MS = 7_200_000L

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(context: Context): CallingSession? {
        val p = prefs(context)
        // Without the flag, leftover keys are ignored.
        if (!p.getBoolean(KEY_ACTIVE, false)) return null
        return try {
            // save writes 0 for a null await, so a stored lead id of 0 or below restores as no
            // awaited call.
            val call = p.getLong(KEY_AWAIT_LEAD, 0L).takeIf { it > 0 }?.let { callId ->
                AwaitedCall(
                    leadId = callId,
                    startedAt = p.getLong(KEY_AWAIT_STARTED, 0L),
                    pendingCallId = p.getLong(KEY_AWAIT_CRUMB, 0L),
                )
            }
            CallingSession(
                sessionId = p.getString(KEY_ID, null) ?: UUID.randomUUID().toString(),
                startedAt = p.getLong(KEY_STARTED_AT, System.currentTimeMillis()),
                activeMillis = p.getLong(KEY_ACTIVE_MILLIS, 0L),
                resumedAt = p.getLong(KEY_RESUMED_AT, 0L),
                callsPlaced = p.getInt(KEY_CALLS, 0),
                connected = p.getInt(KEY_CONNECTED, 0),
                currentLeadId = p.getLong(KEY_LEAD_ID, 0L),
                currentPosition = p.getInt(KEY_POSITION, CallingSession.POSITION_BEFORE_START),
                visited = decodeIds(p.getString(KEY_VISITED, null)),
                await = call,
            ).afterAbsence(lastSeenAt = p.getLong(KEY_SAVED_AT, 0L), now = System.currentTimeMillis())
        } catch (t: Throwable) {
            // A getter hitting a key stored with another type throws here; clearing makes the next
            // load return null instead of failing again.
            Log.w(TAG, "unreadable session; discarding", t)
            clear(context)
            null
        }
    }

    fun save(context: Context, session: CallingSession) {
        // Each save overwrites every key, so fields from an older session never linger; apply
        // commits asynchronously.
        prefs(context).edit().putBoolean(KEY_ACTIVE, true).putString(KEY_ID, session.sessionId)
            .putLong(KEY_STARTED_AT, session.startedAt).putLong(KEY_ACTIVE_MILLIS, session.activeMillis)
            .putLong(KEY_RESUMED_AT, session.resumedAt).putInt(KEY_CALLS, session.callsPlaced)
            .putInt(KEY_CONNECTED, session.connected).putLong(KEY_LEAD_ID, session.currentLeadId)
            .putInt(KEY_POSITION, session.currentPosition).putString(KEY_VISITED, encodeIds(session.visited))
            .putLong(KEY_AWAIT_LEAD, session.await?.leadId ?: 0L)
            .putLong(KEY_AWAIT_STARTED, session.await?.startedAt ?: 0L)
            .putLong(KEY_AWAIT_CRUMB, session.await?.pendingCallId ?: 0L)
            // wall-clock time, compared against System.currentTimeMillis() on load
            .putLong(KEY_SAVED_AT, System.currentTimeMillis()).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    fun isActive(context: Context): Boolean = prefs(context).getBoolean(KEY_ACTIVE, false)

    /**
     * An unpaused session restored after at least [MAX_ABSENCE_MS] away keeps only the active
     * time up to its last save and resumes from [now]; the absence itself isn't counted.
     * Shorter absences change nothing.
     */
    private fun CallingSession.afterAbsence(lastSeenAt: Long, now: Long): CallingSession {
        // A paused session has no running span for the gap to inflate, and a save time of 0 means
        // none was stored.
        if (paused || lastSeenAt <= 0) return this
        val absence = now - lastSeenAt
        if (absence < MAX_ABSENCE_MS) return this
        Log.i(TAG, "session was away for ${absence / 60_000}m; not counting it")
        // Example: activeMillis 10 min, resumed at T, saved at T+5 min, restored at T+3 h. The 2 h
        // 55 min gap is at least MAX_ABSENCE_MS, so activeMillis becomes 15 min and the clock
        // restarts at now.
        return copy(activeMillis = elapsedMillis(lastSeenAt), resumedAt = now)
    }

    /**
     * Only the newest MAX_VISITED ids are kept; with 1000 ids, the oldest 100 are dropped.
     */
    private fun encodeIds(ids: List<Long>): String =
        (if (ids.size > MAX_VISITED) ids.takeLast(MAX_VISITED) else ids).joinToString(",")

    /**
     * Entries that don't parse as longs are dropped silently instead of failing the whole load.
     */
    private fun decodeIds(raw: String?): List<Long> =
        if (raw.isNullOrBlank()) emptyList()
        else raw.split(',').mapNotNull { it.trim().toLongOrNull() }
}
