/*
 * Runs the call monitor service under Robolectric against DevicePhone, which fakes call states and
 * call-log rows, and checks the outcome form intent started for each ended call. Outgoing calls go
 * through CallPlacer, which returns the pending call and starts the monitor. Tests build the
 * service from that started intent so it knows which call to watch. The form carries the lead id,
 * the call-log row's duration and the pending call id, which is 0 for an incoming call that has no
 * pending row. The last tests cover the poll used without phone-state permission and a sticky
 * restart with no intent.
 */
package com.obletor.callertracker.service

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.CallLog
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.DevicePhone
import com.obletor.callertracker.alarm.runQueuedWork
import com.obletor.callertracker.alarm.signInAsAsha
import com.obletor.callertracker.alarm.until
import com.obletor.callertracker.call.CallPlacer
import com.obletor.callertracker.call.CallResult
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.PendingCall
import com.obletor.callertracker.databinding.ActivityDispositionBinding
import com.obletor.callertracker.oem.ServiceHealth
import com.obletor.callertracker.sync.SyncScheduler
import com.obletor.callertracker.ui.DispositionActivity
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallMonitorServiceTest {
    @get:Rule val rule = AppRule()
    /**
     * Lazy, so it binds to the app only after the rule has created it.
     */
    private val phone by lazy { DevicePhone(rule.app) }
    private val started get() = shadowOf(rule.app)

    /** A call placed as the app places it; the dial itself is the dialer's. */
    private suspend fun place(leadId: Long, number: String): CallResult.Placed =
        (CallPlacer.place(rule.app, leadId, number) as CallResult.Placed).also { started.nextStartedActivity }

    /** The outcome form the app opened: lead, duration, breadcrumb. */
    private fun assertForm(form: Intent, leadId: Long, durationSec: Int, pendingCallId: Long) {
        // The fallbacks below (0 for lead, -1 for duration and call id) differ from every expected
        // value, so a missing extra fails the check.
        assertEquals(DispositionActivity::class.java.name, form.component?.className)
        assertEquals(leadId, form.getLongExtra("lead_id", 0))
        assertEquals(durationSec, form.getIntExtra("duration_sec", -1))
        assertEquals(pendingCallId, form.getLongExtra("pending_call_id", -1))
    }

    @Test
    fun eachPlacedCallEndsOnItsCallLogRowAndOpensTheOutcomeFormWithThatRowsDuration() = runBlocking {
        phone.grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        val first = place(1002, "+919845010002")
        // Built from the service intent CallPlacer started, then given a start command the way the
        // system would.
        val monitor = Robolectric.buildService(CallMonitorService::class.java, started.nextStartedService)
            .create().startCommand(0, 1)
        val service = monitor.get()
        assertEquals("call_monitor", shadowOf(service).lastForegroundNotification.channelId)
        assertFalse(service.degraded)
        // Both the start and a first heartbeat are stamped when the command runs.
        assertTrue(ServiceHealth.lastStartedAt(rule.app) > 0 && ServiceHealth.lastHeartbeatAt(rule.app) > 0)

        phone.callState(TelephonyManager.CALL_STATE_OFFHOOK)
        // The log row is dated 800 ms after the placed start. The form's duration of 47 comes from
        // this row once the state returns to idle.
        phone.logCall("+919845010002", 47, CallLog.Calls.OUTGOING_TYPE, first.startedAt + 800)
        phone.callState(TelephonyManager.CALL_STATE_IDLE)
        assertForm(phone.awaitStartedActivity(), 1002, 47, first.pendingCallId)
        // The watch is cleared once the form opens, so the second call starts with no watch left
        // over.
        assertNull(service.watch)

        val second = place(1003, "+919845010003")
        // The same service instance gets the second start, with start id 2.
        monitor.withIntent(started.nextStartedService).startCommand(0, 2)
        phone.callState(TelephonyManager.CALL_STATE_OFFHOOK)
        phone.logCall("+919845010003", 125, CallLog.Calls.OUTGOING_TYPE, second.startedAt + 500)
        phone.callState(TelephonyManager.CALL_STATE_IDLE)
        assertForm(phone.awaitStartedActivity(), 1003, 125, second.pendingCallId)

        monitor.destroy()
        // Destroying the service stamps its stop time.
        assertTrue(ServiceHealth.lastStoppedAt(rule.app) > 0)
    }

    @Test
    fun anIncomingCallFromALeadOpensTheOutcomeFormAndIsSavedAsInbound() {
        val server = rule.standIn()
        signInAsAsha(rule.app)
        // Without CALL_PHONE and with no start command, the created service still follows the
        // ringing, off-hook, idle sequence of an incoming call.
        phone.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        Robolectric.buildService(CallMonitorService::class.java).create()

        phone.callState(TelephonyManager.CALL_STATE_RINGING)
        val ringAt = System.currentTimeMillis()
        phone.callState(TelephonyManager.CALL_STATE_OFFHOOK)
        // The log row's number is written differently from the placed numbers above, yet it
        // matches lead 1002.
        phone.logCall("09845010002", 64, CallLog.Calls.INCOMING_TYPE, ringAt)
        phone.callState(TelephonyManager.CALL_STATE_IDLE)
        val intent = phone.awaitStartedActivity()
        // An incoming call has no pending row, so the pending call id is 0.
        assertForm(intent, 1002, 64, 0)

        val form = Robolectric.buildActivity(DispositionActivity::class.java, intent).setup().get()
        val b = ActivityDispositionBinding.bind(form.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        assertTrue(b.callSummaryText.text.startsWith("Incoming call at "))
        // The outcome choices load asynchronously, so the test waits until the group has children.
        until("the outcomes") { b.dispositionGroup.childCount > 0 }
        b.dispositionGroup.findViewWithTag<View>("not_interested")!!.performClick()
        b.saveButton.performClick()
        // The post-save sheet appearing marks the save as done.
        until("saved") { form.supportFragmentManager.findFragmentByTag("post_save_sheet") != null }
        runQueuedWork(rule.app, SyncScheduler.WORK_UPLOAD_NOW)
        // The uploaded attempt for this lead and duration is sent with direction "inbound".
        assertEquals("inbound", server.attempts.single { it["lead_id"] == 1002L && it["duration_sec"] == 64L }["direction"])
    }

    @Test
    fun withoutThePhoneStateTheCallLogPollAloneEndsTheCall() = runBlocking {
        // READ_PHONE_STATE is withheld, so the service runs degraded and relies on the call-log
        // poll.
        phone.grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG)
        val placed = place(1004, "+919845010004")
        val service = Robolectric.buildService(CallMonitorService::class.java, started.nextStartedService)
            .create().startCommand(0, 1).get()
        assertTrue(service.degraded)
        // The poll has read its baseline once its first check (20 s) is the next task due.
        val looper = shadowOf(Looper.getMainLooper())
        // Idles until the next main-looper task is at most 20 s away, which marks the poll's first
        // check as queued. The row is logged only after this point, so it comes after the baseline
        // the poll read.
        while (looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis() > 20_000) {
            looper.idle()
            Thread.sleep(10)
        }

        phone.logCall("+919845010004", 33, CallLog.Calls.OUTGOING_TYPE, placed.startedAt + 300)
        // Advancing 20 s runs that check, which finds the new row and ends the call.
        looper.idleFor(Duration.ofSeconds(20))
        assertForm(phone.awaitStartedActivity(), 1004, 33, placed.pendingCallId)
    }

    @Test
    fun restartedAfterAKillTheMonitorFinishesTheCallLeftOpen() = runBlocking {
        phone.grant(Manifest.permission.READ_CALL_LOG)
        // A pending row from 90 s ago, inserted directly as a killed monitor would leave it.
        val startedAt = System.currentTimeMillis() - 90_000
        val id = AppDatabase.get(rule.app).pendingCallDao()
            .insert(PendingCall(leadId = 1005, phone = "+919845010005", startedAt = startedAt))
        phone.logCall("+919845010005", 71, CallLog.Calls.OUTGOING_TYPE, startedAt + 400)

        // START_STICKY: the system recreates the service and starts it without an intent.
        Robolectric.buildService(CallMonitorService::class.java).create().get().onStartCommand(null, 0, 1)
        assertForm(phone.awaitStartedActivity(), 1005, 71, id)
    }
}
