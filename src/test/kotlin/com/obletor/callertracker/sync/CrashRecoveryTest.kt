/*
 * Checks how pending calls left open at a kill are offered back. On app start, the offer is a
 * notification on the call_prompt channel whose tap opens the outcome form with the call-log
 * duration. Through CrashRecovery.promptIfNeeded, calls too recent are skipped and calls already
 * dispositioned are resolved instead of offered. Before each test, call-log reading is granted and
 * a session is saved.
 */
package com.obletor.callertracker.sync

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.provider.CallLog
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.CallerTrackerApp
import com.obletor.callertracker.DevicePhone
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.data.local.PendingCall
import com.obletor.callertracker.ui.DispositionActivity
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

@RunWith(RobolectricTestRunner::class)
class CrashRecoveryTest {
    @get:Rule val rule = AppRule()
    private val phone by lazy { DevicePhone(rule.app) }
    private val calls get() = AppDatabase.get(rule.app).pendingCallDao()

    @Before
    fun signedIn() {
        phone.grant(Manifest.permission.READ_CALL_LOG)
        TokenStore.get(rule.app).saveSession("token", 101, "Asha", "asha")
    }

    @Test
    fun aCallLeftOpenAtAKillIsOfferedBackWhenTheAppStartsAgain() = runBlocking {
        // The open call started three minutes ago; its log row follows one second later.
        val startedAt = System.currentTimeMillis() - 3 * 60_000
        val id = calls.insert(PendingCall(leadId = 1002, phone = "+919845010002", startedAt = startedAt))
        phone.logCall("+919845010002", 52, CallLog.Calls.OUTGOING_TYPE, startedAt + 1_000)
        // Sixty later calls to other numbers, as on a busy day, don't hide it.
        repeat(60) { phone.logCall("+9198450${20_000 + it}", 30, CallLog.Calls.OUTGOING_TYPE, startedAt + 10_000 + it * 1_000L) }

        (rule.app as CallerTrackerApp).onCreate()
        val notifications = shadowOf(rule.app.getSystemService(NotificationManager::class.java))
        val end = System.currentTimeMillis() + 10_000
        val offers = { notifications.allNotifications.filter { it.channelId == "call_prompt" } }
        // The offer appears asynchronously, so the test polls for up to ten seconds.
        while (offers().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)

        val offer = offers().single()
        // The form intent is read back from the notification's pending intent.
        val form = shadowOf(offer.contentIntent).savedIntent
        assertEquals(DispositionActivity::class.java.name, form.component?.className)
        assertEquals(1002L, form.getLongExtra("lead_id", 0))
        assertEquals(52, form.getIntExtra("duration_sec", -1))
        assertEquals(id, form.getLongExtra("pending_call_id", 0))
    }

    @Test
    fun onlyACallOldEnoughAndNotYetDispositionedIsOffered() = runBlocking {
        val now = System.currentTimeMillis()
        // Only 30 seconds old, so it is not offered.
        calls.insert(PendingCall(leadId = 1003, phone = "+919845010003", startedAt = now - 30_000))
        // Five minutes old, with an attempt for the same lead starting 2 s after it, so it counts
        // as already dispositioned.
        val done = calls.insert(PendingCall(leadId = 1004, phone = "+919845010004", startedAt = now - 5 * 60_000))
        AppDatabase.get(rule.app).attemptDao().insert(
            PendingAttempt(
                uuid = "a1", leadId = 1004, phone = "9845010004", startedAt = now - 5 * 60_000 + 2_000,
                durationSec = 40, callType = "outgoing", disposition = "interested", notes = null,
            ),
        )
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Nothing is offered or started, and the dispositioned call is marked resolved.
        assertFalse(CrashRecovery.promptIfNeeded(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(calls.getById(done)!!.resolved)
    }
}
