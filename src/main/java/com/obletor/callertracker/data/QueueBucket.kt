package com.obletor.callertracker.data

/**
 * Numeric queue bucket codes.
 */
object QueueBucket {
    const val OVERDUE_FOLLOWUP = 1
    const val DUE_FOLLOWUP = 2
    const val FRESH_LEAD = 3
    const val RETRY = 4
    /** Lead whose follow-up is scheduled for a later time today. */
    const val SCHEDULED_LATER_TODAY = 5

    val ALL = listOf(OVERDUE_FOLLOWUP, DUE_FOLLOWUP, FRESH_LEAD, RETRY, SCHEDULED_LATER_TODAY)

    /**
     * Only the five listed codes pass, so 0, negatives and 6 and above are rejected.
     */
    fun isValid(bucket: Int): Boolean = bucket in ALL

    /**
     * Every bucket except [SCHEDULED_LATER_TODAY] may be dialled.
     */
    fun isCallable(bucket: Int): Boolean = bucket != SCHEDULED_LATER_TODAY
}
