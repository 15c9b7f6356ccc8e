package com.obletor.callertracker.alarm

/**
 * Snooze arithmetic, kept here as a pure function so every snooze entry point
 * shares one definition of the new due time.
 */
object SnoozePolicy {

    /** Upper bound for a snooze; out-of-range requests are clamped. */
    const val MAX_MINUTES = 24 * 60

    /**
     * Compute the new due time for a snoozed [currentDueAt].
     *
     * The anchor is the later of [currentDueAt] and [now] plus a grace, so a
     * snooze applied to an already-overdue follow-up cannot land in the past.
     * The anchor is then pushed out by [minutes], clamped to 1..[MAX_MINUTES].
     */
    fun snoozedDueAt(
        currentDueAt: Long,
        minutes: Int,
        now: Long = System.currentTimeMillis(),
    ): Long {
        // Out-of-range values are clamped, so 0 becomes 1 and 5000 becomes 1440.
        val mins = minutes.coerceIn(1, MAX_MINUTES)
        val floor = now + NOW_GRACE_MS
        // For example, at 10:00 the floor is 10:15, so a follow-up due at 9:00 snoozed 15 minutes
        // moves to 10:30, and one due at 11:00 moves to 11:15.
        val anchor = if (currentDueAt > floor) currentDueAt else floor
        return anchor + mins * 60_000L
    }

    /** A small grace so the new time is strictly in the future. */
    private const val NOW_GRACE_MS = 15 * 60_000L
}
