package com.obletor.callertracker.calllog

import com.obletor.callertracker.util.Phone

/**
 * Pure matching logic that decides whether one [CallLogEntry] is the call
 * a pending call is waiting on.
 *
 * Has no Android dependency; every input is a plain value.
 *
 * A call is matched by number and by the timestamp captured when it was
 * dialled, optionally excluding a baseline row seen before the call.
 */
object CallLogMatcher {

    /** How far before the call's start time an entry's date may still lie. */
    const val DATE_SLACK_MS = 5_000L

    /** True if [entryNumber] names the same number as [pendingPhone] (see [Phone.sameNumber]). */
    @JvmStatic
    fun numbersMatch(entryNumber: String?, pendingPhone: String?): Boolean =
        Phone.sameNumber(entryNumber, pendingPhone)

    /**
     * True if [entry] is the call [pendingPhone] was dialled for at
     * [startedAtMillis]: recent enough, same number, and not the baseline row.
     */
    @JvmStatic
    fun matches(
        entry: CallLogEntry,
        pendingPhone: String?,
        startedAtMillis: Long,
        baselineEntryDateMillis: Long = 0L,
    ): Boolean =
        isFreshEnough(entry.dateMillis, startedAtMillis) &&
            numbersMatch(entry.number, pendingPhone) &&
            isNotBaselineRow(entry.dateMillis, baselineEntryDateMillis)

    /** `entryDateMillis >= startedAtMillis` minus [DATE_SLACK_MS] — see that constant. */
    @JvmStatic
    fun isFreshEnough(entryDateMillis: Long, startedAtMillis: Long): Boolean =
        entryDateMillis >= startedAtMillis - DATE_SLACK_MS

    /**
     * True if `entryDateMillis` is not equal to [baselineDateMillis].
     * A non-positive [baselineDateMillis] means "no baseline known" and this
     * always returns true.
     */
    @JvmStatic
    fun isNotBaselineRow(entryDateMillis: Long, baselineDateMillis: Long): Boolean =
        baselineDateMillis <= 0 || entryDateMillis != baselineDateMillis
}
