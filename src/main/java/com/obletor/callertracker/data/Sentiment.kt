/*
 * Lists the three allowed sentiment strings and validates against them.
 */
package com.obletor.callertracker.data

object Sentiment {
    const val POSITIVE = "positive"
    const val NEUTRAL = "neutral"
    const val NEGATIVE = "negative"

    val ALL = listOf(POSITIVE, NEUTRAL, NEGATIVE)

    /**
     * Matching is exact and case-sensitive; null is rejected.
     */
    fun isValid(value: String?): Boolean = value != null && value in ALL
}
