package com.obletor.callertracker.calllog

import com.obletor.callertracker.util.Phone

/**
 * Pure matching logic that decides whether one [CallLogEntry] is the inbound
 * call that was just reported, whether or not its number is known.
 *
 * Has no Android dependency; every input is a plain value, as with
 * [CallLogMatcher].
 */
object InboundCallLogMatcher {

    /**
     * These mirror the CallLog.Calls type codes that the call log stores.
     */
    const val INCOMING_TYPE = 1
    const val MISSED_TYPE = 3
    const val REJECTED_TYPE = 5
    const val BLOCKED_TYPE = 6

    /** The call log row types that count as an inbound call. */
    val INBOUND_TYPES: Set<Int> = setOf(INCOMING_TYPE, MISSED_TYPE, REJECTED_TYPE, BLOCKED_TYPE)

    /** True if [type] is one of [INBOUND_TYPES]. */
    @JvmStatic
    fun isInboundType(type: Int): Boolean = type in INBOUND_TYPES

    /**
     * True if [entry] is the inbound call that started ringing at
     * [ringStartedAtMillis]: an inbound type, recent enough, and — when
     * [knownNumber] is given — the same number (see [Phone.sameNumber]).
     * Without a known number the entry is matched on type and date alone.
     */
    @JvmStatic
    fun matches(entry: CallLogEntry, knownNumber: String?, ringStartedAtMillis: Long): Boolean {
        // Any other type, such as an outgoing row, is rejected before the date or number is looked
        // at.
        if (!isInboundType(entry.type)) return false
        // This uses the same 5-second slack as outgoing calls: a ring at 10_000 accepts rows dated
        // 5_000 or later.
        if (!CallLogMatcher.isFreshEnough(entry.dateMillis, ringStartedAtMillis)) return false
        // Only a null number skips the number test.
        return knownNumber == null || Phone.sameNumber(entry.number, knownNumber)
    }

    /** Maps a call log type to its `call_type` string; anything else is "unknown". */
    @JvmStatic
    fun callTypeFor(type: Int): String = when (type) {
        // INCOMING_TYPE has no branch here, so an answered incoming row also maps to "unknown".
        MISSED_TYPE -> "missed"
        REJECTED_TYPE -> "rejected"
        BLOCKED_TYPE -> "blocked"
        else -> "unknown"
    }
}
