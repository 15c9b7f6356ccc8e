/*
 * Runs `LeadContextActivity` end to end under Robolectric against a local HTTP server seeded with
 * a team's data. Before each test a caller signs in and the app pulls a full sync and the queue,
 * so the local database matches the server. `open` routes a lead link through `LoginActivity` as
 * the app's start does, and builds the card from the intent that start produced. `waitUntil` and
 * `settled` pump the main looper until asynchronous work lands. The tests cover local data merged
 * with the server's answer, blocked-dial reasons, offline and failed banners, an expired session,
 * terminology redraws with state kept across recreation, the lock taken before dialling, and the
 * quick-action sheets.
 */
package com.obletor.callertracker.ui.leadcontext

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.R
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.data.remote.ApiClient
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.ApiResult
import com.obletor.callertracker.data.remote.LoginV2Request
import com.obletor.callertracker.data.terminology.Terminology
import com.obletor.callertracker.databinding.SheetQuickActionsBinding
import com.obletor.callertracker.oem.OemAutostartHelper
import com.obletor.callertracker.stubs.StandInServer
import com.obletor.callertracker.sync.DeltaSync
import com.obletor.callertracker.sync.QueueSync
import com.obletor.callertracker.ui.LoginActivity
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The lead context card against the stand-in, as Asha after her first sync. */
@RunWith(RobolectricTestRunner::class)
class LeadContextActivityTest {
    @get:Rule val rule = AppRule()
    /**
     * Set in `signInAndSync`; tests use it to change data or stop the server.
     */
    private lateinit var server: StandInServer
    private val db get() = AppDatabase.get(rule.app)

    @Before
    fun signInAndSync() {
        server = rule.standIn()
        signIn()
        // Sync runs before any card opens, so the card's local-first view already has the lead,
        // its queue entry and its history.
        runBlocking {
            DeltaSync.pullFull(rule.app)
            QueueSync.refresh(rule.app)
        }
        OemAutostartHelper.markOnboardingDone(rule.app)
    }

    private fun signIn() = runBlocking {
        // The cast throws if login fails, stopping the test at its cause. Used again after the
        // server restarts, because a new server knows none of the old tokens.
        val body = (ApiClientV2.call(rule.app) { it.login(LoginV2Request("asha", "asha@123")) } as ApiResult.Success).data
        TokenStore.get(rule.app).saveSession(body.token!!, body.user!!.id, body.user!!.name, "asha")
    }

    /** Opens the card as the app's start does for the link `calltracker://lead/{id}`. */
    private fun open(leadId: Long, saved: Bundle? = null): ActivityController<LeadContextActivity> {
        // `setup()` drives the start screen through its lifecycle with the link as its launch
        // intent; the screen finishes once it has routed.
        val start = Robolectric.buildActivity(LoginActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("calltracker://lead/$leadId"))).setup().get()
        waitUntil("the start to route") { start.isFinishing }
        // The card, then Today beneath it; only the card is opened here.
        val card = shadowOf(start).nextStartedActivity.also { shadowOf(start).clearNextStartedActivities() }
        return Robolectric.buildActivity(LeadContextActivity::class.java, card)
            .let { if (saved == null) it.setup() else it.setup(saved) }
    }

    /**
     * Polls `check` for up to 10 seconds. Each pass idles the main looper so posted UI work runs,
     * then sleeps so background threads can progress; on timeout `check` throws with `what` in the
     * message.
     */
    private fun waitUntil(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Waits for the first refresh to be over and its answer drawn. */
    private fun LeadContextActivity.settled(): LeadContextActivity = apply {
        // Both conditions are needed: refreshing can be false before the first state has loaded.
        waitUntil("the refresh") { !viewModel.refreshing.value && lastState?.loaded == true }
        // The short sleep and one more idle let work posted after the state flips, such as
        // redraws, reach the views.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun LeadContextActivity.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()
    /**
     * True only if the view and all its ancestors are visible.
     */
    private fun LeadContextActivity.shown(id: Int): Boolean = findViewById<View>(id)!!.isShown
    private fun LeadContextActivity.snack(): String? =
        findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** Timeline rows drawn, day headers not counted. */
    private fun rows(timeline: ViewGroup) =
        (0 until timeline.childCount).count { timeline.getChildAt(it).findViewById<View>(R.id.timelineNoteText) != null }

    /**
     * Queues an unsent call on lead 1001, started `minutesAgo` minutes back, as the outbox holds
     * it before upload.
     */
    private fun outbox(uuid: String, minutesAgo: Long, notes: String) = runBlocking {
        db.attemptDao().insert(
            PendingAttempt(
                uuid = uuid, leadId = 1001, phone = "+919845010001",
                startedAt = System.currentTimeMillis() - minutesAgo * 60_000, durationSec = 95,
                callType = "outgoing", disposition = "interested", notes = notes,
            ),
        )
    }

    @Test
    fun showsTheLocalLeadWithItsOutboxThenTheServersAnswerWrittenBack() {
        outbox("outbox-1", 1, "Sent the EMI table")
        outbox("a0000000-0000-4000-8000-000010010001", 2 * 24 * 60, "Already in the history")
        // The server now answers with a changed name, so seeing it on the card proves the refresh
        // result was drawn.
        server.updateLead(1001, mapOf("name" to "Ravi Kumar Rao"))
        val card = open(1001).get()
        waitUntil("the server's name") { card.text(R.id.leadNameText) == "Ravi Kumar Rao" }

        // The newest outbox note, from one minute ago, is shown as the last note.
        assertEquals("Sent the EMI table", card.text(R.id.lastNoteText))
        assertTrue(card.shown(R.id.followupCard))
        assertEquals(2, rows(card.findViewById(R.id.timelineContainer)!!))
        // The server's answer is written back to the local lead row.
        assertEquals("Ravi Kumar Rao", runBlocking { db.leadDao().getById(1001) }!!.name)
        // Opening the card queues exactly one unsynced activity, `lead_viewed`.
        assertEquals(listOf("lead_viewed"), runBlocking { db.activityDao().getUnsyncedBatch(10) }.map { it.type })
    }

    @Test
    fun saysWhyASeededLeadCannotBeDialledNow() {
        // Maps each seeded lead to a fragment of the reason text the card must show for it.
        val why = mapOf(
            1006L to "calling hours",
            1007L to "Vikram Singh is working this",
            1009L to "Called too recently",
            1010L to "3 of 3 attempts used",
        )
        for ((lead, reason) in why) {
            val card = open(lead).get().settled()
            // The failure message carries the lead id and the text actually shown.
            assertTrue("$lead: ${card.text(R.id.reasonText)}", card.text(R.id.reasonText).contains(reason))
            assertFalse(card.findViewById<View>(R.id.callButton)!!.isEnabled)
        }
        val free = open(1001).get().settled()
        assertFalse(free.shown(R.id.reasonRow))
        assertTrue(free.findViewById<View>(R.id.callButton)!!.isEnabled)
    }

    @Test
    fun offlineBannerWhileTheServerIsStoppedAndRetryOnceItIsBack() {
        // The server is stopped before the card opens, so the first refresh fails while local data
        // still fills the card.
        server.stop()
        val card = open(1001).get()
        waitUntil("the Offline banner") { card.shown(R.id.refreshBanner) }
        assertEquals("Ravi Kumar", card.text(R.id.leadNameText))
        assertEquals(card.getString(R.string.context_banner_offline_title), card.text(R.id.refreshBannerTitle))
        // An automatic refresh that fails shows only the banner, never a snackbar.
        assertNull(card.snack())

        // Sets the spinner as a swipe would, then asks for a user refresh; offline, this one also
        // shows a snackbar.
        card.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefresh)!!.isRefreshing = true
        card.viewModel.refresh(userInitiated = true)
        waitUntil("the offline message") { card.snack() == card.getString(R.string.context_refresh_offline) }

        // The new server listens on a new port. Pointing the app at it and resetting both API
        // clients makes them rebuild with the new base URLs.
        val back = StandInServer.start()
        try {
            back.pointApp()
            ApiClientV2.reset()
            ApiClient.reset()
            signIn()
            back.updateLead(1001, mapOf("name" to "Ravi Kumar Rao"))
            card.findViewById<View>(R.id.refreshBannerRetry)!!.performClick()
            waitUntil("the refreshed card") { card.text(R.id.leadNameText) == "Ravi Kumar Rao" }
            assertFalse(card.shown(R.id.refreshBanner))
        } finally {
            // Stopped in `finally`, so a failed assertion does not leave the port open.
            back.stop()
        }
    }

    @Test
    fun aRefusedRefreshShowsTheFailedBannerOnlyWhenAskedFor() {
        // 1013 is Vikram's: not on Asha's phone, and the server answers 404.
        val card = open(1013).get().settled()
        // Automatic failure: the card says the lead is not on the device and shows no banner.
        assertTrue(card.shown(R.id.notOnDeviceCard))
        assertFalse(card.shown(R.id.refreshBanner))

        // A refresh from the menu is user-initiated, so its failure shows the Failed banner with
        // the server's error and a snackbar prefixed "Couldn't refresh: ".
        shadowOf(card).clickMenuItem(R.id.action_context_refresh)
        waitUntil("the Failed banner") { card.shown(R.id.refreshBanner) }
        assertEquals("no such lead", card.text(R.id.refreshBannerBody))
        waitUntil("the message") { card.snack() == "Couldn't refresh: no such lead" }
    }

    @Test
    fun anExpiredSessionReturnsToSignIn() {
        // Every token now gets 401, so the card's first refresh ends the session and hands over to
        // sign-in.
        server.revokeTokens()
        val card = open(1001).get()
        waitUntil("the sign-in screen") { card.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(card).nextStartedActivity.component?.className)
    }

    @Test
    fun terminologyChangesRedrawItAndOpenSectionsStayOpenAfterRecreation() {
        // Three outbox calls 2, 3 and 4 minutes ago give the collapsed timeline its three rows.
        listOf(2L, 3L, 4L).forEach { outbox("outbox-$it", it, "Call $it") }
        val first = open(1001)
        val card = first.get().settled()
        assertEquals(3, rows(card.findViewById(R.id.timelineContainer)!!))
        assertFalse(card.shown(R.id.scriptText))

        // Opens the script section and expands the timeline; both states must survive the
        // recreation below.
        card.findViewById<View>(R.id.scriptHeader)!!.performClick()
        card.findViewById<View>(R.id.timelineToggleButton)!!.performClick()
        Terminology.apply(mapOf("lead" to "client", "leads" to "clients", "follow_up" to "callback",
            "follow_ups" to "callbacks", "queue" to "list", "note" to "comment", "script" to "pitch"))
        waitUntil("the new words") { card.text(R.id.scriptTitleText) == "Pitch" }
        // The bucket label is rebuilt from the new words ("follow_up" is now "callback").
        assertEquals("Overdue Callback", card.text(R.id.bucketText))

        // Saves the first card's state as the system would before recreating it.
        val saved = Bundle().also { first.saveInstanceState(it) }
        val again = open(1001, saved).get().settled()
        assertTrue(again.shown(R.id.scriptText))
        // Expanded, the timeline draws 4 rows against 3 collapsed, which shows the toggle was
        // restored.
        assertEquals(4, rows(again.findViewById(R.id.timelineContainer)!!))
    }

    @Test
    fun callsOnlyAfterTakingTheLockAndRecordsTheCall() {
        // With CALL_PHONE granted, the card dials directly with `ACTION_CALL`.
        shadowOf(rule.app).grantPermissions(Manifest.permission.CALL_PHONE)
        val card = open(1012).get().settled()
        card.findViewById<View>(R.id.callButton)!!.performClick()
        waitUntil("the dial") { shadowOf(card).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CALL, shadowOf(card).nextStartedActivity.action)
        // The server records the lock as held by user id 101, stored as a string, so the lock was
        // taken before dialling.
        assertEquals("101", server.leads.first { it["id"] == 1012L }["locked_by"])
        waitUntil("call_placed") {
            runBlocking { db.activityDao().getUnsyncedBatch(10) }.any { it.type == "call_placed" && it.leadId == 1012L }
        }

        // Taken by Vikram after the card loaded: the lock refuses and nothing is dialled.
        val held = open(1005).get().settled()
        // The lock is taken on the server only after this card loaded, so the card still thinks
        // the lead is free and learns otherwise from the 409.
        server.updateLead(1005, mapOf("locked_by" to "102", "locked_by_name" to "Vikram Singh",
            "locked_until" to Instant.now().plusSeconds(900).toString()))
        held.findViewById<View>(R.id.callButton)!!.performClick()
        waitUntil("the refusal") { held.snack()?.startsWith("Vikram Singh is working this") == true }
        assertNull(shadowOf(held).peekNextStartedActivity())
        // The refusal is written back: the local lead's `lockedBy` now holds the holder's name.
        assertEquals("Vikram Singh", runBlocking { db.leadDao().getById(1005) }!!.lockedBy)
    }

    @Test
    fun theMenuOpensQuickActionsForTheLeadAndForBrochures() {
        // Opens the menu item and binds the sheet once the fragment tagged `quick_actions_sheet`
        // has a view.
        fun LeadContextActivity.sheet(item: Int): SheetQuickActionsBinding {
            shadowOf(this).clickMenuItem(item)
            waitUntil("the sheet") { supportFragmentManager.findFragmentByTag("quick_actions_sheet")?.view != null }
            return SheetQuickActionsBinding.bind(supportFragmentManager.findFragmentByTag("quick_actions_sheet")!!.requireView())
        }
        assertEquals("Ravi Kumar", open(1001).get().settled().sheet(R.id.action_context_message).textLeadName.text.toString())
        val brochures = open(1005).get().settled().sheet(R.id.action_context_brochure)
        assertEquals("Suresh Nair", brochures.textLeadName.text.toString())
        // The brochure entry opens the same sheet under the brochure title.
        assertEquals(rule.app.getString(R.string.brochure_share_title), brochures.textTitle.text.toString())
    }
}
