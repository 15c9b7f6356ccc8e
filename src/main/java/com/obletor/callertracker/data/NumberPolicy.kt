/*
 * Holds the contact-number policy string values.
 */
package com.obletor.callertracker.data

object NumberPolicy {
    const val FULL = "full"
    const val MASKED = "masked"

    /**
     * Trims and lowercases first, so " Masked " matches; null gives false.
     */
    fun isMasked(value: String?): Boolean = value?.trim()?.lowercase() == MASKED
}
