/*
 * Holds the three heat labels; isValid accepts exactly these and rejects null.
 */
package com.obletor.callertracker.data

/** Lead heat score. */
object Heat {
    const val HOT = "hot"
    const val WARM = "warm"
    const val COLD = "cold"

    val ALL = listOf(HOT, WARM, COLD)

    fun isValid(value: String?): Boolean = value != null && value in ALL
}
