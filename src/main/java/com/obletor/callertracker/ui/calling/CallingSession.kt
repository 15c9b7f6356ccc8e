package com.obletor.callertracker.ui.calling

import java.util.UUID

/**
 * In-memory state of an active auto-calling session. Persisted through [CallingSessionStore]
 * so it can be restored after the process is killed.
 */
data class CallingSession(
    val sessionId: String,
    /** Wall-clock start, epoch millis. */
    val startedAt: Long,
    /** Time actually spent running, excluding paused spans. */
    val activeMillis: Long,
    /** 0 while paused; otherwise the start of the current active span. */
    val resumedAt: Long,
    val callsPlaced: Int,
    val connected: Int,
    /** 0 when no lead is currently loaded. */
    val currentLeadId: Long,
    /** The current lead's position in the walk; [POSITION_BEFORE_START] before the first fetch. */
    val currentPosition: Int,
    /** Every lead id reached during this session, oldest first. */
    val visited: List<Long>,
    /** Non-null while waiting for a just-placed call to resolve. */
    val await: AwaitedCall?,
) {
    /**
     * Any non-positive resumedAt counts as paused, so a stored or defaulted 0 restores as paused.
     */
    val paused: Boolean get() = resumedAt <= 0L

    /** Active time so far; frozen while paused. */
    fun elapsedMillis(now: Long): Long =
        activeMillis + if (paused) 0L else (now - resumedAt).coerceAtLeast(0L)

    companion object {
        // The store also uses this as its default, so a missing saved position reads as before
        // start.
        const val POSITION_BEFORE_START = Int.MIN_VALUE

        // A new session starts running: resumedAt is now, so elapsed time counts from this moment.
        fun start(now: Long) = CallingSession(
            sessionId = UUID.randomUUID().toString(),
            startedAt = now,
            activeMillis = 0L,
            resumedAt = now,
            callsPlaced = 0,
            connected = 0,
            currentLeadId = 0L,
            currentPosition = POSITION_BEFORE_START,
            visited = emptyList(),
            await = null,
        )
    }
}
