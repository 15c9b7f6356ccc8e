package com.obletor.callertracker.calllog

/**
 * One row of the system call log, reduced to the fields the matchers
 * ([CallLogMatcher], [InboundCallLogMatcher]) need. Plain values only, so
 * the matching rules can be tested without Android.
 */
data class CallLogEntry(
    /** Number as the call log stored it; may be in any format, or missing. */
    val number: String?,
    /** Call duration in whole seconds. */
    val durationSec: Int,
    /** Call type code as the call log stored it. */
    val type: Int,
    /** Call date, epoch millis. */
    val dateMillis: Long,
)
