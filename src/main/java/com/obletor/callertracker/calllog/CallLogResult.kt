package com.obletor.callertracker.calllog

/**
 * The outcome of reading the call log for one call: the duration and type
 * to show on the disposition form, plus why it came out that way.
 */
data class CallLogResult(
    /** Call duration in whole seconds; 0 when no row was found. */
    val durationSec: Int,
    /** Call type string, e.g. "missed", "rejected", "blocked" or "unknown". */
    val callType: String,
    /** The reason behind the values above — see [CallLogOutcome]. */
    val outcome: CallLogOutcome,
    /** The matched entry's date, epoch millis — null if no row matched. */
    val entryDateMillis: Long?,
    /** The matched entry's number, exactly as the call log stored it — null if no row matched. */
    val entryNumber: String?,
    /** How many call log queries were made to settle this. */
    val queriesUsed: Int,
) {

    /** True if a matching call log entry was found. */
    val matched: Boolean
        get() = outcome == CallLogOutcome.MATCHED

    /**
     * Every outcome except MATCHED gets duration 0 and type "unknown", which look identical on the
     * form. Only outcome tells a denied permission, an empty log, a failed query and no match
     * apart.
     */
    companion object {
        /**
         * A result with no call log information: zero duration and an
         * "unknown" type, carrying [outcome] and [queriesUsed].
         */
        @JvmStatic
        fun fallback(outcome: CallLogOutcome, queriesUsed: Int) =
            CallLogResult(
                durationSec = 0,
                callType = "unknown",
                outcome = outcome,
                entryDateMillis = null,
                entryNumber = null,
                queriesUsed = queriesUsed,
            )
    }
}
