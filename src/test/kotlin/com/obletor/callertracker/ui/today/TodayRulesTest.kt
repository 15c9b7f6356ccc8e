/*
 * Checks two Today-screen calculations. `TalkTime.of` turns talk seconds and a target in minutes
 * into a capped and an uncapped percentage, a summary line and the time left.
 * `TodayConfig.windowFor` picks the span that counts as today from a shift's start and end in a
 * given zone.
 */
package com.obletor.callertracker.ui.today

import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodayRulesTest {

    /** An unset goal means 5 hours; the bar caps at 100 % while the summary doesn't; time left rounds up. */
    @Test
    fun talkTimeAgainstItsTarget() {
        // 12,000 s is 200 min; an unset target becomes 300 min, so 200/300 gives 67 % and 100 min
        // (1h 40m) remain.
        val unset = TalkTime.of(talkSec = 12_000, targetMin = 0)
        assertEquals(300, unset.targetMin)
        assertEquals("3h 20m of 5h 00m (67%)", unset.summary)
        assertEquals("1h 40m", unset.remainingText)

        // 100 min against a 60-minute target: the raw figure is 167 %, the bar stops at 100 and
        // nothing remains.
        val over = TalkTime.of(talkSec = 6_000, targetMin = 60)
        assertEquals(100, over.percent)
        assertEquals(167, over.percentRaw)
        assertTrue(over.reached)
        assertNull(over.remainingText)

        // 3,570 s is 59½ min; the remaining 30 s round up to one minute.
        val almost = TalkTime.of(talkSec = 3_570, targetMin = 60)
        assertFalse(almost.reached)
        assertEquals("0h 01m", almost.remainingText)
    }

    /** "Today" is the shift: a night shift still open after midnight, or the calendar day without one. */
    @Test
    fun theDayWindow() {
        val zone = ZoneId.of("Asia/Kolkata")
        fun at(day: Int, hour: Int) = ZonedDateTime.of(2024, 5, day, hour, 0, 0, 0, zone)
        // At 03:00 on the 10th the 22:00–06:00 shift is still open, so today runs from 22:00 on
        // the 9th to 06:00 on the 10th.
        val night = TodayConfig.windowFor(LocalTime.of(22, 0), LocalTime.of(6, 0), at(10, 3).toInstant().toEpochMilli(), zone)
        assertEquals(at(9, 22).toInstant().toEpochMilli(), night.startMillis)
        assertEquals(at(10, 6).toInstant().toEpochMilli(), night.endMillis)
        assertTrue(night.fromShift)

        // With no end time there is no shift, so today is the calendar day from midnight to
        // midnight.
        val oneBound = TodayConfig.windowFor(LocalTime.of(9, 30), null, at(10, 12).toInstant().toEpochMilli(), zone)
        assertEquals(at(10, 0).toInstant().toEpochMilli(), oneBound.startMillis)
        assertEquals(at(11, 0).toInstant().toEpochMilli(), oneBound.endMillis)
        assertFalse(oneBound.fromShift)
    }
}
