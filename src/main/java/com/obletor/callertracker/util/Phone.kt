package com.obletor.callertracker.util

import kotlin.jvm.JvmStatic

/**
 * Phone-number normalization and comparison.
 *
 * Numbers are matched by their last 10 digits, so the same number written
 * with or without a country code or prefix is recognised as the same caller.
 */
object Phone {

    /** Keep only ASCII digits. */
    @JvmStatic
    fun digitsOnly(raw: String?): String {
        // Null and empty input both give "", so callers never need their own null check.
        if (raw.isNullOrEmpty()) return ""
        val sb = StringBuilder(raw.length)
        // Only ASCII 0-9 is kept; spaces, '+', dashes and non-ASCII digits are dropped.
        for (c in raw) if (c in '0'..'9') sb.append(c)
        return sb.toString()
    }

    /**
     * Normalize to the comparison key: last 10 digits. Shorter digit strings
     * are returned unchanged.
     */
    @JvmStatic
    fun last10(raw: String?): String {
        val d = digitsOnly(raw)
        // For example "+91 98765 43210" gives "919876543210", then "9876543210".
        return if (d.length > 10) d.substring(d.length - 10) else d
    }

    /** True if both inputs refer to the same 10-digit number. */
    @JvmStatic
    fun sameNumber(a: String?, b: String?): Boolean {
        val ka = last10(a)
        val kb = last10(b)
        // An empty key never matches, so two blank or digit-less inputs are not treated as the
        // same caller.
        return ka.isNotEmpty() && ka == kb
    }

    /** Pretty-print a 10-digit number as two groups of five digits for list display. */
    @JvmStatic
    fun pretty(raw: String?): String {
        val d = digitsOnly(raw)
        return when {
            d.length == 10 -> "${d.substring(0, 5)} ${d.substring(5)}"
            d.isNotEmpty() -> d
            // Input with no digits, such as a label, is shown as it is.
            raw == null -> ""
            else -> raw
        }
    }
}
