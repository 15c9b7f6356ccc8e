/*
 * Gives the codes explaining why a lead is not callable, with isValid checking against all seven.
 */
package com.obletor.callertracker.data

/** Reasons a lead cannot be called. */
object NotCallableReason {
    /**
     * Same string as LeadStatus.DNC.
     */
    const val DNC = "dnc"
    const val OUTSIDE_WINDOW = "outside_calling_window"
    const val COOLDOWN = "cooldown"
    const val MAX_ATTEMPTS = "max_attempts"
    const val LOCKED = "locked"
    const val SCHEDULED_LATER = "scheduled_later"
    const val TERMINAL_STATUS = "terminal_status"

    val ALL = listOf(DNC, OUTSIDE_WINDOW, COOLDOWN, MAX_ATTEMPTS, LOCKED, SCHEDULED_LATER, TERMINAL_STATUS)

    fun isValid(value: String?): Boolean = value != null && value in ALL
}
