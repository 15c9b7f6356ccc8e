/*
 * Tests `Guardrails.resolve`, which turns a lead, its queue entry, its campaign and an optional
 * server answer into a refusal reason and a time it lifts, and `Guardrails.describe`, which turns
 * a verdict into the headline shown to the caller. Each case changes one input from a fixed
 * baseline of a lead with status "new" and a campaign. The second test shows that the headline
 * takes its nouns from the synced pack terminology once that is enabled.
 */
package com.obletor.callertracker.ui.leadcontext

import com.obletor.callertracker.AppRule
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.CampaignEntity
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.PackEntity
import com.obletor.callertracker.data.local.QueueEntryEntity
import com.obletor.callertracker.data.remote.CallableDto
import com.obletor.callertracker.data.terminology.Terminology
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuardrailsTest {
    @get:Rule val rule = AppRule()
    /**
     * A fixed instant at 12:00 UTC keeps the cooldown and calling-window arithmetic the same on
     * every run.
     */
    private val now = Instant.parse("2025-03-03T12:00:00Z").toEpochMilli()
    private val lead = LeadEntity(id = 1, name = "Ravi", phone = "+919845010001", campaign = null, fetchedAt = 0, status = "new")
    /**
     * UTC makes the window times below read as UTC wall-clock times; the limit of 3 attempts and
     * the 30-minute cooldown feed the max_attempts and cooldown cases.
     */
    private val campaign = CampaignEntity(id = 1, name = "Home Loan", timezone = "UTC", maxAttempts = 3, cooldownMinutes = 30)

    /**
     * Reduces the verdict to its reason and `callableAfter`, so each case compares one pair.
     */
    private fun reason(
        lead: LeadEntity? = this.lead,
        queue: QueueEntryEntity? = null,
        campaign: CampaignEntity? = this.campaign,
        server: CallableDto? = null,
    ): Pair<String?, Long?> = Guardrails.resolve(now, lead, queue, campaign, server).let { it.reason to it.callableAfter }

    /** Without a server answer the persisted rows decide, in the order the rules are written. */
    @Test
    fun theVerdictFollowsTheRulesInOrder() {
        val open = null to null
        // A lead marked dnc is refused even when the server answer says allowed.
        assertEquals("dnc" to null, reason(lead.copy(status = "dnc"), server = CallableDto(allowed = true)))
        // A server refusal whose `callableAfter` (11:00) is already an hour behind now yields no
        // reason.
        assertEquals(open, reason(server = CallableDto(allowed = false, reason = "cooldown", callableAfter = "2025-03-03T11:00:00Z")))
        val held = QueueEntryEntity(leadId = 1, bucket = 1, position = 0, callable = false, notCallableReason = "locked", callableAfter = now - 1)
        // With bucket 1 the held queue entry yields no reason; the same entry in bucket 5 reports
        // "locked" with its own `callableAfter`, even though that time is a millisecond before
        // now.
        assertEquals(open, reason(queue = held))
        assertEquals("locked" to now - 1, reason(queue = held.copy(bucket = 5)))
        assertEquals("terminal_status" to null, reason(lead.copy(status = "converted")))
        // Three attempts reach the campaign's maximum of 3; a last attempt at now would also be in
        // cooldown, so max_attempts is checked first.
        assertEquals("max_attempts" to null, reason(lead.copy(attemptCount = 3, lastAttemptAt = now)))
        // The last attempt was 10 minutes ago with a 30-minute cooldown, so the lead is callable
        // 20 minutes from now.
        assertEquals("cooldown" to now + 20 * 60_000, reason(lead.copy(lastAttemptAt = now - 10 * 60_000)))
        // A window past midnight is open at 23:30 and 05:59; at noon it next opens at 22:00.
        val night = campaign.copy(callWindowStart = "22:00", callWindowEnd = "06:00")
        // At 12:00 the 22:00–06:00 window is shut, and it opens 10 hours later.
        assertEquals("outside_calling_window" to now + 10 * 3_600_000, reason(campaign = night))
        // Now plus 11½ hours is 23:30, inside the window, so the lead is open.
        assertEquals(open, Guardrails.resolve(now + 11 * 3_600_000 + 30 * 60_000, lead, null, night, null).let { it.reason to it.callableAfter })
        // With no lead there is nothing to refuse.
        assertEquals(open, reason(lead = null))
    }

    /** The lock headline names the holder in the pack's words; without a holder it names no one. */
    @Test
    fun theLockedLineNamesTheHolderInThePacksWords() {
        val app = rule.app
        val locked = Guardrails.Verdict(allowed = false, reason = "locked", holderName = "Vikram Singh")
        // With no pack applied, the headline uses the default noun "lead" and the holder's name.
        assertEquals("Vikram Singh is working this lead right now.", Guardrails.describe(app, locked, lead, campaign))
        // The pack's words reach the app as a synced pack row does.
        val words = """{"lead":"customer","leads":"customers","follow_up":"follow-up","follow_ups":"follow-ups",""" +
            """"queue":"call list","note":"remark","caller":"agent"}"""
        runBlocking {
            AppDatabase.get(app).packDao().upsert(PackEntity(code = "x", name = "x", terminologyJson = words,
                reasonsJson = null, quickPicksJson = null, typedFieldsJson = null, conversionJson = null))
        }
        val end = System.currentTimeMillis() + 10_000
        // The pack is applied off the test thread, so this polls for up to 10 seconds until
        // `Terminology` is enabled; `check` fails the test at the deadline.
        while (!Terminology.enabled) { check(System.currentTimeMillis() < end); Thread.sleep(10) }
        assertEquals("Vikram Singh is working this customer right now.", Guardrails.describe(app, locked, lead, campaign))
        // With no holder name and a blank `lockedBy`, nobody is named, and the pack's word for
        // caller ("agent") fills the gap.
        assertEquals("Another agent is working this customer right now.",
            Guardrails.describe(app, locked.copy(holderName = null), lead.copy(lockedBy = " "), campaign))
    }
}
