/*
 * Robolectric tests for CallingModeActivity, which steps the caller through the synced call list
 * one lead at a time. signedIn signs in and refreshes the queue, open starts the screen with the
 * same intent Today uses, and the helpers poll the rebound views until a lead shows or skip ahead
 * to it. DevicePhone supplies permissions, call states, call-log rows and started activities; the
 * server from rule.standIn() holds lead locks, owners and failing endpoints. Session progress
 * persists in CallingSessionStore, which the tests read to check counts and to rebuild a session
 * after the app is killed.
 */
package com.obletor.callertracker.ui.calling

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.google.android.material.chip.Chip
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.DevicePhone
import com.obletor.callertracker.R
import com.obletor.callertracker.alarm.signInAsAsha
import com.obletor.callertracker.alarm.until
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.data.local.PendingCall
import com.obletor.callertracker.databinding.ActivityCallingModeBinding
import com.obletor.callertracker.databinding.ActivityDispositionBinding
import com.obletor.callertracker.service.CallMonitorService
import com.obletor.callertracker.sync.QueueSync
import com.obletor.callertracker.ui.DispositionActivity
import com.obletor.callertracker.ui.today.TodayDestinations
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CallingModeActivityTest {
    @get:Rule val rule = AppRule()
    /**
     * Getters read rule.app and the database afresh on each use.
     */
    private val app get() = rule.app
    /**
     * Created on first use, inside a test, rather than when the class is built.
     */
    private val phone by lazy { DevicePhone(app) }
    private val db get() = AppDatabase.get(app)

    /** Asha signed in with her call list on the phone, as Today has it before its start-calling button. */
    private fun signedIn() = rule.standIn().also {
        signInAsAsha(app)
        runBlocking { QueueSync.refresh(app) }
    }

    /** Calling mode as Today's start-calling button opens it. */
    private fun open(): ActivityController<CallingModeActivity> =
        Robolectric.buildActivity(CallingModeActivity::class.java, TodayDestinations.callingModeIntent(app)).setup()

    /**
     * Rebound from R.id.root on every access, so after recreate() it reads the new activity's
     * views.
     */
    private val ActivityController<CallingModeActivity>.screen
        get() = ActivityCallingModeBinding.bind(get().requireViewById<View>(R.id.root))

    /**
     * Both conditions are needed, so a name shown while the lead view is hidden does not count.
     */
    private fun ActivityController<CallingModeActivity>.awaitLead(name: String) =
        until(name) { screen.leadName.text.toString() == name && screen.leadScroll.isVisible }

    /** Skips leads until [name] is on screen. */
    private fun ActivityController<CallingModeActivity>.skipTo(name: String) {
        // Each pass skips once and waits for a different lead to show; the target must come later
        // in the list than the current lead.
        while (screen.leadName.text.toString() != name) {
            val shown = screen.leadName.text.toString()
            screen.skipButton.performClick()
            until("the lead after $shown") { screen.leadName.text.toString() != shown && screen.leadScroll.isVisible }
        }
    }

    private fun ActivityController<CallingModeActivity>.snackbar() =
        get().findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    @Test
    fun startCallingOpensTheFirstCallableLeadAndDialLocksCallsHandsTheEndToTheFormAndMovesOnOnceSaved() = runBlocking {
        val server = signedIn()
        // With these permissions granted, the call button dials at once instead of asking for
        // them.
        phone.grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        val calling = open()
        calling.awaitLead("Meena Iyer")
        with(calling.screen) {
            // The first call of the session, with 11 leads in the call list.
            assertEquals("Call #1 · 11 in the call list", sessionHeaderText.text.toString())
            until("the timeline") { timelineRecycler.adapter!!.itemCount == 2 }
            assertEquals("Ready to apply; needs the sanction letter format.", lastNoteText.text.toString())
            assertTrue(followupCard.isVisible && scriptCard.isVisible)
            assertTrue(callButton.isEnabled)
            callButton.performClick()
        }

        val dial = phone.awaitStartedActivity()
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("+919845010002", dial.data?.schemeSpecificPart)
        // Placing the call locks the lead on the server for user 101.
        assertEquals("101", server.leads.first { it["id"] == 1002L }["locked_by"])
        until("waiting for the outcome") { calling.screen.waitingStrip.isVisible && !calling.screen.callButton.isEnabled }
        // While the call lasts the lock is extended before it would lapse.
        server.updateLead(1002, mapOf("locked_until" to Instant.now().plusSeconds(60).toString()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LeadLock.EXTEND_INTERVAL_MS))
        until("the extended lock") {
            Instant.parse(server.leads.first { it["id"] == 1002L }["locked_until"] as String) > Instant.now().plusSeconds(600)
        }

        // The call ends: the monitor CallPlacer started hands it to the outcome form.
        val placedAt = db.pendingCallDao().getUnresolved().single()
        // Starts the monitor service that dialing queued, running create and one start command.
        Robolectric.buildService(CallMonitorService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        phone.callState(TelephonyManager.CALL_STATE_OFFHOOK)
        // A 95 s outgoing call, logged 700 ms after the call was placed, comes between off-hook
        // and idle, so the monitor can match the call and open the form.
        phone.logCall("+919845010002", 95, CallLog.Calls.OUTGOING_TYPE, placedAt.startedAt + 700)
        phone.callState(TelephonyManager.CALL_STATE_IDLE)
        val formIntent = phone.awaitStartedActivity()
        assertEquals(DispositionActivity::class.java.name, formIntent.component?.className)

        // The caller saves the outcome form, and calling mode moves on.
        val form = Robolectric.buildActivity(DispositionActivity::class.java, formIntent).setup().get()
        val answers = ActivityDispositionBinding.bind(form.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        until("the form") { answers.dispositionGroup.childCount > 0 }
        // Disposition chips are tagged with their codes, so the not_interested outcome is found by
        // tag.
        answers.dispositionGroup.findViewWithTag<Chip>("not_interested")!!.performClick()
        answers.saveButton.performClick()
        calling.awaitLead("Ravi Kumar")
        // Saving the form advances the session to the next lead and to call #2.
        assertEquals("Call #2 · 11 in the call list", calling.screen.sessionHeaderText.text.toString())
        // The 95 s call counts as the session's one connected call.
        assertEquals(1, CallingSessionStore.load(app)!!.connected)
    }

    @Test
    fun aCallAwaitedWhenTheAppWasKilledIsAwaitedAgainAndOnlyItsOwnOutcomeEndsTheWait() = runBlocking {
        signedIn()
        phone.grant(Manifest.permission.READ_PHONE_STATE)
        val startedAt = System.currentTimeMillis()
        // This rebuilds what a killed app leaves behind: a pending-call row plus a saved session
        // awaiting it. The session started one minute before the call.
        val pendingCallId = db.pendingCallDao().insert(PendingCall(leadId = 1002, phone = "+919845010002", startedAt = startedAt))
        CallingSessionStore.save(
            app,
            CallingSession.start(startedAt - 60_000).copy(
                currentLeadId = 1002, currentPosition = 0, visited = listOf(1002), await = AwaitedCall(1002, startedAt, pendingCallId),
            ),
        )
        val calling = open()
        calling.awaitLead("Meena Iyer")
        assertTrue(calling.screen.waitingStrip.isVisible)

        // An outbox attempt from an earlier call joins the timeline, newest first, but is not this call's outcome.
        val earlier = PendingAttempt(
            uuid = "b0000000-0000-4000-8000-000000000002", leadId = 1002, phone = "+919845010002",
            startedAt = startedAt - 3_600_000, durationSec = 30, callType = "outgoing", disposition = "interested", notes = null,
        )
        db.attemptDao().insert(earlier)
        // The outbox attempt joins the two earlier timeline entries, giving 3.
        until("the merged timeline") { calling.screen.timelineRecycler.adapter!!.itemCount == 3 }
        assertEquals("interested", (calling.screen.timelineRecycler.adapter as TimelineAdapter).currentList.first().disposition)
        // The phone rings during the awaited call: that is no reason to pause.
        phone.callState(TelephonyManager.CALL_STATE_RINGING)
        phone.callState(TelephonyManager.CALL_STATE_IDLE)
        // The call is awaited, so ringing and then idle leave the waiting strip up without
        // pausing.
        assertTrue(calling.screen.waitingStrip.isVisible && !calling.screen.pausedOverlay.isVisible)

        // Resolving the pending-call row ends the wait; the outbox attempt alone did not.
        db.pendingCallDao().markResolved(pendingCallId)
        calling.awaitLead("Ravi Kumar")
        // One call placed and none counted as connected.
        assertEquals(1 to 0, CallingSessionStore.load(app)!!.let { it.callsPlaced to it.connected })
        // An incoming call with no call awaited pauses the session.
        phone.callState(TelephonyManager.CALL_STATE_RINGING)
        assertTrue(calling.screen.pausedOverlay.isVisible)
        assertEquals("Paused for an incoming call.", calling.snackbar())
    }

    @Test
    fun pauseAndResumeKeepTheSessionAcrossRecreationAndAKilledAppAndExitEndsIt() {
        signedIn()
        var calling = open()
        calling.awaitLead("Meena Iyer")
        calling.skipTo("Ravi Kumar")
        calling.screen.pauseButton.performClick()
        assertTrue(calling.screen.pausedOverlay.isVisible)
        assertFalse(calling.screen.callButton.isEnabled)
        // Kept so that the session id after a restart can be compared with this one.
        val session = CallingSessionStore.load(app)!!

        // A configuration-style recreation keeps the paused state and the current lead.
        calling.recreate()
        assertTrue(calling.screen.pausedOverlay.isVisible)
        assertEquals("Ravi Kumar", calling.screen.leadName.text.toString())

        // The app is killed: a new screen and view model start from what was saved.
        calling.pause().stop().destroy()
        calling = open()
        calling.awaitLead("Ravi Kumar")
        assertTrue(calling.screen.pausedOverlay.isVisible)
        assertEquals(session.sessionId, CallingSessionStore.load(app)!!.sessionId)
        // The visited order survives the restart: lead 1002 first, then 1001.
        assertEquals(listOf(1002L, 1001L), CallingSessionStore.load(app)!!.visited)

        calling.screen.resumeButton.performClick()
        assertFalse(calling.screen.pausedOverlay.isVisible)
        assertTrue(calling.screen.callButton.isEnabled)

        calling.screen.exitButton.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("the screen closes") { calling.get().isFinishing }
        assertNull(CallingSessionStore.load(app))
    }

    @Test
    fun aLeadAnotherCallerHoldsIsSkippedWithItsReasonAndAnExhaustedQueueSaysSoUntilARefreshBringsMore() {
        val server = rule.standIn()
        // Vikram's lock on 1007 had lapsed when Asha's list was fetched; he has taken it again since.
        server.updateLead(1007, mapOf("locked_until" to Instant.now().minusSeconds(60).toString()))
        signedIn()
        // The lock is taken again after the fetch, so the phone's list is now out of date.
        server.updateLead(1007, mapOf("locked_until" to Instant.now().plusSeconds(1500).toString()))
        val calling = open()
        calling.awaitLead("Meena Iyer")
        calling.skipTo("Deepa Joshi")

        // Calling this lead finds the server lock: the screen skips to the next lead, dials
        // nothing, and marks the entry not callable for reason "locked".
        calling.screen.callButton.performClick()
        calling.awaitLead("Rahul Sharma")
        assertEquals("Skipped: Vikram Singh is working this customer.", calling.snackbar())
        assertNull(shadowOf(app).nextStartedActivity)
        runBlocking {
            val held = db.queueDao().queue().single { it.entry.leadId == 1007L }.entry
            assertEquals(false to "locked", held.callable to held.notCallableReason)
        }

        calling.skipTo("Manoj Verma")
        // Skipping past the last lead in the list shows the exhausted state and hides the action
        // bar.
        calling.screen.skipButton.performClick()
        until("the end of the list") { calling.screen.exhaustedGroup.isVisible }
        assertEquals("You're through the queue", calling.screen.exhaustedTitle.text.toString())
        assertFalse(calling.screen.actionBar.isVisible)

        // A failing queue endpoint makes the refresh show its error group.
        server.failing.add("v2/queue.php")
        calling.screen.exhaustedRefreshButton.performClick()
        until("the refresh error") { calling.screen.refreshErrorGroup.isVisible }
        server.failing.clear()
        // Pooja's lead moves to Asha: the refreshed list brings it.
        server.updateLead(1013, mapOf("owner_id" to 101))
        calling.screen.exhaustedRefreshButton.performClick()
        calling.awaitLead("Pooja Agarwal")
        assertFalse(calling.screen.refreshErrorGroup.isVisible)
    }
}
