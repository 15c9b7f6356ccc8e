/*
 * Plain JVM tests, with no Android runner, of the pure call-matching logic. CallLogMatcher decides
 * whether a call-log row belongs to a placed dial. InboundCallMachine tracks an incoming call from
 * ringing to idle and emits an Ended effect. InboundCallLogMatcher checks incoming rows, and
 * InboundMatcher.pick chooses which lead a number belongs to.
 */
package com.obletor.callertracker.calllog

import android.provider.CallLog
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.service.InboundCallMachine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallLogMatchingTest {
    /**
     * Every test row lasts 30 seconds and differs only in number, type and time.
     */
    private fun row(number: String?, type: Int, date: Long) = CallLogEntry(number, 30, type, date)

    @Test
    fun aPlacedCallsRowIsTheSameNumberNoOlderThan5sBeforeTheDialAndNotTheBaseline() {
        val dialAt = 100_000L
        // A row exactly 5_000 ms before the dial still matches, and number formats are compared
        // after normalising.
        assertTrue(CallLogMatcher.matches(row("09845010002", 2, dialAt - 5_000), "+91 98450 10002", dialAt))
        // One millisecond earlier, at 5_001 ms, falls outside the window.
        assertFalse(CallLogMatcher.matches(row("+919845010002", 2, dialAt - 5_001), "+919845010002", dialAt))
        assertFalse(CallLogMatcher.matches(row("+919845010003", 2, dialAt + 1_000), "+919845010002", dialAt))
        val baseline = dialAt + 1_000
        // A row at the baseline time is rejected even with the right number and a time after the
        // dial.
        assertFalse(CallLogMatcher.matches(row("+919845010002", 2, baseline), "+919845010002", dialAt, baseline))
        // A row with no number never matches an empty target.
        assertFalse(CallLogMatcher.matches(row(null, 2, dialAt), "", dialAt))
    }

    @Test
    fun anIncomingCallIsFollowedFromRingToIdleAndMatchedToItsRowAndLead() {
        var step = InboundCallMachine.onOffhook(InboundCallMachine.reset())
        // Going OFFHOOK without ringing first means an outgoing call, so no inbound call is
        // opened.
        assertFalse(step.state.inCall) // a placed call's OFFHOOK opens nothing
        step = InboundCallMachine.onRinging(step.state, "-1", 10_000)
        // The number is stored trimmed, as the Ended call shows.
        step = InboundCallMachine.onNumber(step.state, " 09845010002 ")
        step = InboundCallMachine.onOffhook(step.state)
        // Going idle after being answered ends the call with ringing at 10_000 and the end at
        // 70_000.
        step = InboundCallMachine.onIdle(step.state, 70_000)
        val call = (step.effects.single() as InboundCallMachine.Effect.Ended).call
        assertEquals(InboundCallMachine.InboundCall("09845010002", 10_000, answered = true, endedAt = 70_000), call)
        // Once the call has ended, a late number report produces no effects.
        assertTrue(InboundCallMachine.onNumber(step.state, "9845010002").effects.isEmpty())

        val meena = "+919845010002"
        // An incoming row 500 ms after ringing matches even when no number was known.
        assertTrue(InboundCallLogMatcher.matches(row(meena, CallLog.Calls.INCOMING_TYPE, 10_500), null, 10_000))
        assertFalse(InboundCallLogMatcher.matches(row(meena, CallLog.Calls.OUTGOING_TYPE, 10_500), null, 10_000))
        // When the number is known, a row with a different number is rejected even though it is
        // incoming.
        assertFalse(InboundCallLogMatcher.matches(row("+919845010003", CallLog.Calls.MISSED_TYPE, 10_500), meena, 10_000))
        assertEquals("missed", InboundCallLogMatcher.callTypeFor(CallLog.Calls.MISSED_TYPE))

        fun lead(id: Long, phone: String, status: String? = null, updatedAt: Long = 0) =
            LeadEntity(
                id = id, name = null, phone = phone, campaign = null, fetchedAt = 0, status = status, updatedAt = updatedAt,
            )
        val closed = lead(1, "09845010002", status = "converted", updatedAt = 9)
        val tailOnly = lead(2, "+919845010002", updatedAt = 5)
        val exact = lead(3, "09845010002", updatedAt = 1)
        // An exact number match wins over a more recently updated match on the trailing digits and
        // over a closed lead.
        assertEquals(exact, InboundMatcher.pick(call.number, listOf(closed, tailOnly, exact)))
        // With no exact match, an open lead matching on the trailing digits beats a closed lead
        // updated later.
        assertEquals(tailOnly, InboundMatcher.pick(call.number, listOf(closed, tailOnly)))
        // A closed lead is picked only when no other lead matches.
        assertEquals(closed, InboundMatcher.pick(call.number, listOf(closed, lead(4, "9845010099"))))
        assertNull(InboundMatcher.pick("unknown", listOf(closed)))
    }
}
