/*
 * Robolectric tests for CallPlacer, covering the dial itself, the breadcrumb row in pendingCallDao
 * and the cases where nothing is dialled. With CALL_PHONE granted, place starts an ACTION_CALL to
 * the normalised number, starts CallMonitorService and stores an unresolved pending call. A second
 * dial for the same lead within 5 s reuses that breadcrumb, unless the call log shows the first
 * call has ended. Practice leads open DispositionActivity without dialling, a missing permission
 * opens the setup checklist, and bad numbers or a dial nothing handles leave no unresolved rows.
 * DevicePhone is used to grant permissions, run calls on the main thread and add call-log rows.
 */
package com.obletor.callertracker.call

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.DevicePhone
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.service.CallMonitorService
import com.obletor.callertracker.ui.DispositionActivity
import com.obletor.callertracker.ui.PermissionOnboardingActivity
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

@RunWith(RobolectricTestRunner::class)
class CallPlacerTest {
    @get:Rule val rule = AppRule()
    /**
     * lazy, because rule.app exists only once the rule has started.
     */
    private val phone by lazy { DevicePhone(rule.app) }
    private val calls get() = AppDatabase.get(rule.app).pendingCallDao()
    /**
     * The shadow application records every activity and service that is started, in order, for the
     * next* calls to return.
     */
    private val started get() = shadowOf(rule.app)

    @Test
    fun placesACallWithABreadcrumbAndTheMonitorAndARedialWithin5sReusesTheBreadcrumb() = runBlocking {
        phone.grant(Manifest.permission.CALL_PHONE)
        // The spaced, hyphenated input must reach the dialer as "+919845010002".
        val first = CallPlacer.place(rule.app, 1002, "+91 98450-10002") as CallResult.Placed

        val dial = started.nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("tel", dial.data?.scheme)
        assertEquals("+919845010002", dial.data?.schemeSpecificPart)
        assertEquals(CallMonitorService::class.java.name, started.nextStartedService.component?.className)
        assertTrue(first.monitorStarted)
        // The breadcrumb is read back by the id the result returned, and it must point at the lead
        // and still be open.
        val crumb = calls.getById(first.pendingCallId)!!
        assertEquals(1002L, crumb.leadId)
        assertFalse(crumb.resolved)

        // An immediate second tap reuses the same breadcrumb, with the same id and start time, so
        // only one stays unresolved.
        val again = CallPlacer.place(rule.app, 1002, "+91 98450-10002") as CallResult.Placed
        assertTrue(again.reusedBreadcrumb)
        assertEquals(first.pendingCallId, again.pendingCallId)
        assertEquals(first.startedAt, again.startedAt)
        assertEquals(1, calls.getUnresolved().size)

        // A third tap that no dialer takes leaves the placed call's breadcrumb open.
        started.checkActivities(true)
        // A failed third dial must not resolve or replace the breadcrumb from the call already
        // placed.
        assertEquals(CallResult.NoDialer, phone.onMain { CallPlacer.place(rule.app, 1002, "+91 98450-10002") })
        assertFalse(calls.getById(first.pendingCallId)!!.resolved)
    }

    @Test
    fun aPracticeLeadOpensTheOutcomeFormWithoutDialling() = runBlocking {
        AppDatabase.get(rule.app).leadDao().upsertAll(
            listOf(
                LeadEntity(id = 9001, name = "Practice", phone = "9999900001", campaign = null, fetchedAt = 0, isSample = true),
            ),
        )
        // isSample marks the lead as a practice lead.
        val result = CallPlacer.place(rule.app, 9001, "9999900001") as CallResult.Placed

        assertTrue(result.practice)
        // The outcome form is the only thing started: no dial follows it, and no monitor service
        // is started.
        assertEquals(DispositionActivity::class.java.name, started.nextStartedActivity.component?.className)
        assertNull(started.nextStartedActivity)
        assertNull(started.nextStartedService)
        assertTrue(calls.getUnresolved().isEmpty())
    }

    @Test
    fun withoutCallPhoneNothingIsWrittenOrDialledAndTheSetupChecklistOpens() {
        // placeFrom needs a real Activity, because it opens the checklist from that activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var result: CallResult? = null
        // The result arrives through a callback, so the loop idles the looper for up to 5 s until
        // it is set.
        CallPlacer.placeFrom(activity, 1002, "+919845010002") { result = it }
        val end = System.currentTimeMillis() + 5_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        assertTrue(result is CallResult.PermissionRequired)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(PermissionOnboardingActivity::class.java.name, opened.component?.className)
        assertNull(started.nextStartedService)
        assertTrue(runBlocking { calls.getUnresolved() }.isEmpty())
    }

    @Test
    fun badNumbersAreRefusedAndADialNothingHandlesIsRolledBack() {
        phone.grant(Manifest.permission.CALL_PHONE)
        // Null, too short, all zeros, letters and 16 digits are each refused, and the raw input is
        // echoed back in InvalidNumber.
        for (raw in listOf(null, "12", "000 000", "call me", "1234567890123456")) {
            assertEquals(CallResult.InvalidNumber(raw), phone.onMain { CallPlacer.place(rule.app, 1003, raw) })
        }
        started.checkActivities(true)
        // A valid number that no activity handles gives NoDialer, and its breadcrumb is rolled
        // back.
        assertEquals(CallResult.NoDialer, phone.onMain { CallPlacer.place(rule.app, 1003, "+919845010003") })
        assertTrue(runBlocking { calls.getUnresolved() }.isEmpty())
    }

    @Test
    fun aRedialIsASeparateAttemptOnceTheCallLogShowsTheFirstDialEndedOrForAnotherLead() = runBlocking {
        // READ_CALL_LOG lets CallPlacer check the log to see whether the earlier dial has ended.
        phone.grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG)
        val first = CallPlacer.place(rule.app, 1002, "+919845010002") as CallResult.Placed
        // A dial for a different lead never reuses the first lead's breadcrumb.
        val other = CallPlacer.place(rule.app, 1003, "+919845010003") as CallResult.Placed
        assertFalse(other.reusedBreadcrumb)

        // An outgoing row with 0 seconds duration, 200 ms after the first dial, shows that dial
        // has ended.
        phone.logCall("+919845010002", 0, CallLog.Calls.OUTGOING_TYPE, first.startedAt + 200)
        val redial = CallPlacer.place(rule.app, 1002, "+919845010002") as CallResult.Placed
        assertFalse(redial.reusedBreadcrumb)
        // The first call, the other lead's call and the redial each keep their own unresolved
        // breadcrumb.
        assertEquals(3, calls.getUnresolved().size)
    }
}
