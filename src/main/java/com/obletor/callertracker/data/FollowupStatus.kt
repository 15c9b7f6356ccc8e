/*
 * Holds follow-up states as strings.
 */
package com.obletor.callertracker.data

object FollowupStatus {
    /**
     * Same string as PENDING, so ALL lists it once and isValid accepts it.
     */
    const val ACTIVE = "pending"
    const val PENDING = "pending"
    const val DONE = "done"
    const val CANCELLED = "cancelled"
    const val MISSED = "missed"

    val ALL = listOf(PENDING, DONE, CANCELLED, MISSED)

    fun isValid(value: String?): Boolean = value != null && value in ALL
}
