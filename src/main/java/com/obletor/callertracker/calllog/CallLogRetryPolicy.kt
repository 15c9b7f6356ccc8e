package com.obletor.callertracker.calllog

/**
 * The call-log read's timing: how long to wait before each query and how
 * many attempts are made in total.
 */
object CallLogRetryPolicy {

    /** Total wait across every attempt the loop can make. */
    @JvmStatic
    val worstCaseDelayMs: Long

    /**
     * The constants are compile-time values, so reading them above their declarations is fine.
     * With the values below: 1_200 + (5 - 1) × 1_000 = 5_200 ms.
     */
    init {
        // The initial wait, then one retry wait before each later attempt.
        worstCaseDelayMs = INITIAL_DELAY_MS + (MAX_ATTEMPTS - 1) * RETRY_DELAY_MS
    }

    /** Total attempts, including the first. */
    const val MAX_ATTEMPTS = 5

    /** Wait before the first query. */
    const val INITIAL_DELAY_MS = 1_200L

    /** Wait before each query after the first. */
    const val RETRY_DELAY_MS = 1_000L

    /** The wait before attempt [attemptIndex] (0-based). */
    @JvmStatic
    fun delayBeforeAttemptMs(attemptIndex: Int): Long =
        if (attemptIndex <= 0) INITIAL_DELAY_MS else RETRY_DELAY_MS
}
