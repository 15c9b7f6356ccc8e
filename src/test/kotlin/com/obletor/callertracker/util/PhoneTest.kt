/*
 * `Phone.sameNumber` matches two numbers on their last ten digits, whatever the formatting or
 * prefixes, and never matches blank, null or digitless input.
 */
package com.obletor.callertracker.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneTest {
    @Test
    fun sameNumberMatchesOnTheLastTenDigitsAndNeverOnBlanks() {
        assertTrue(Phone.sameNumber("+91 98765-43210", "09876543210"))
        assertFalse(Phone.sameNumber("+91 98765 43210", "+91 98765 43211"))
        assertFalse(Phone.sameNumber("", null))
        assertFalse(Phone.sameNumber("private", "unknown"))
    }
}
