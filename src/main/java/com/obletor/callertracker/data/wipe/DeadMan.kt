/*
 * Stores an authenticated-sync timestamp and a day window as raw strings through SyncCursor, then
 * turns them into a wipe decision. touch sets the baseline and setDays sets the window. The
 * context-based decide first checks login state in TokenStore, then reads both stored values and
 * hands them to the pure decide, and enforce calls Wipe.execute only when the result is WIPE.
 * Storage errors are swallowed: an unreadable baseline becomes null, which gives NO_BASELINE
 * rather than a wipe, and an unreadable window falls back to DEFAULT_DAYS.
 */
package com.obletor.callertracker.data.wipe

import android.content.Context
import android.util.Log
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.sync.SyncCursor

// Dead-man policy: wipes local data when no authenticated sync happened within the configured window
object DeadMan {
    const val KEY_LAST_AUTH_SYNC = "dead_man_last_auth_sync_millis"
    const val KEY_DAYS = "dead_man_days"
    const val DEFAULT_DAYS = 7
    /**
     * 86,400,000 ms; the Long operands keep days * DAY_MS from overflowing Int.
     */
    private const val DAY_MS = 24L * 60L * 60L * 1000L
    private const val TAG = "DeadMan"

    // Outcome of the dead-man check
    enum class Decision { SIGNED_OUT, NO_BASELINE, KEEP, WIPE }

    /**
     * A missing baseline is never expired, and days below 1 count as 1. Expiry is inclusive: with
     * days = 7 the result turns true exactly 604,800,000 ms after the baseline.
     */
    fun isExpired(lastAuthMillis: Long?, days: Int, nowMillis: Long): Boolean {
        if (lastAuthMillis == null) return false
        val windowMs = days.coerceAtLeast(1) * DAY_MS
        return nowMillis - lastAuthMillis >= windowMs
    }

    // Pure decision function; no Android dependency
    fun decide(loggedIn: Boolean, lastAuthMillis: Long?, days: Int, nowMillis: Long): Decision = when {
        // The order matters because a signed-out user is reported before the baseline is looked
        // at.
        !loggedIn -> Decision.SIGNED_OUT
        lastAuthMillis == null -> Decision.NO_BASELINE
        isExpired(lastAuthMillis, days, nowMillis) -> Decision.WIPE
        else -> Decision.KEEP
    }

    // Records the time of an authenticated sync; the countdown runs from this baseline
    suspend fun touch(context: Context, nowMillis: Long = System.currentTimeMillis()) {
        // Stored as decimal text. If the write fails it is only logged, so the previous baseline
        // stays in force.
        runCatching { SyncCursor.putRaw(context, KEY_LAST_AUTH_SYNC, nowMillis.toString()) }
            .onFailure { Log.w(TAG, "could not record baseline: ${it.javaClass.simpleName}") }
    }

    suspend fun setDays(context: Context, days: Int?) {
        // Null or non-positive input leaves the stored window unchanged.
        if (days == null || days <= 0) return
        runCatching { SyncCursor.putRaw(context, KEY_DAYS, days.toString()) }
            .onFailure { Log.w(TAG, "could not store window: ${it.javaClass.simpleName}") }
    }

    suspend fun days(context: Context): Int {
        val stored = runCatching { SyncCursor.getRaw(context, KEY_DAYS)?.trim()?.toIntOrNull() }
            .getOrNull()
        // A stored zero, negative or unparseable value also falls back to DEFAULT_DAYS.
        return stored?.takeIf { it > 0 } ?: DEFAULT_DAYS
    }

    suspend fun lastAuthenticatedSyncMillis(context: Context): Long? =
        runCatching { SyncCursor.getRaw(context, KEY_LAST_AUTH_SYNC)?.trim()?.toLongOrNull() }
            .getOrNull()

    suspend fun clear(context: Context) {
        runCatching { SyncCursor.putRaw(context, KEY_LAST_AUTH_SYNC, null) }
    }

    suspend fun decide(context: Context, nowMillis: Long = System.currentTimeMillis()): Decision {
        val app = context.applicationContext
        val loggedIn = TokenStore.get(app).isLoggedIn
        // Returning early skips the storage reads when signed out, so the pure decide below always
        // gets loggedIn = true.
        if (!loggedIn) return Decision.SIGNED_OUT
        return decide(loggedIn, lastAuthenticatedSyncMillis(context), days(context), nowMillis)
    }

    suspend fun isExpired(context: Context, nowMillis: Long = System.currentTimeMillis()): Boolean =
        decide(context, nowMillis) == Decision.WIPE

    // True if a wipe was triggered; only wipes once logged in with a real baseline expired
    suspend fun enforce(context: Context, nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (!isExpired(context, nowMillis)) return false
        // The window is read again only for the log message.
        val window = days(context)
        Log.w(TAG, "no authenticated sync for $window days; wiping")
        Wipe.execute(context, "dead_man")
        return true
    }
}
