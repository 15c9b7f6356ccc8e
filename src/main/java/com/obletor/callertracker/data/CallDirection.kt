/*
 * Fixes the two stored direction strings and checks incoming values against them.
 */
package com.obletor.callertracker.data

object CallDirection {
    const val OUTGOING = "outgoing"
    const val INBOUND = "inbound"

    val ALL = listOf(OUTGOING, INBOUND)

    /**
     * Exact, case-sensitive match; null is invalid.
     */
    fun isValid(value: String?): Boolean = value != null && value in ALL

    /** Anything unrecognised is treated as outgoing. */
    fun orDefault(value: String?): String = if (value == INBOUND) INBOUND else OUTGOING
}
