/*
 * Lists lead lifecycle statuses; TERMINAL marks the finished subset, which InboundMatcher ranks
 * last when several leads share a phone number.
 */
package com.obletor.callertracker.data

object LeadStatus {
    const val NEW = "new"
    const val ASSIGNED = "assigned"
    const val IN_PROGRESS = "in_progress"
    const val FOLLOWUP = "followup"
    const val CONVERTED = "converted"
    const val NOT_INTERESTED = "not_interested"
    const val WRONG_NUMBER = "wrong_number"
    const val DNC = "dnc"
    const val CLOSED = "closed"

    /**
     * All nine statuses; the five in TERMINAL also appear here, so a terminal status still passes
     * isValid.
     */
    val ALL =
        listOf(
            NEW,
            ASSIGNED,
            IN_PROGRESS,
            FOLLOWUP,
            CONVERTED,
            NOT_INTERESTED,
            WRONG_NUMBER,
            DNC,
            CLOSED,
        )

    /** Terminal statuses: the lead is finished. */
    val TERMINAL = listOf(CONVERTED, NOT_INTERESTED, WRONG_NUMBER, DNC, CLOSED)

    /** True when the value is one of [ALL]. */
    fun isValid(value: String?): Boolean = value != null && value in ALL
}
