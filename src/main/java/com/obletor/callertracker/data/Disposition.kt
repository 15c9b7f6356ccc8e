/*
 * Lists the six call-outcome strings; DispositionRules.validate reports INVALID_DISPOSITION for
 * anything isValid rejects.
 */
package com.obletor.callertracker.data

/** Call outcome buckets. */
object Disposition {
    const val INTERESTED = "interested"
    const val CALLBACK = "callback"
    const val NOT_REACHABLE = "not_reachable"
    const val NOT_INTERESTED = "not_interested"
    const val CONVERTED = "converted"
    const val WRONG_NUMBER = "wrong_number"

    val ALL = listOf(INTERESTED, CALLBACK, NOT_REACHABLE, NOT_INTERESTED, CONVERTED, WRONG_NUMBER)

    /**
     * Null or any spelling outside ALL, including a change of case, fails.
     */
    fun isValid(value: String?): Boolean = value != null && value in ALL
}
