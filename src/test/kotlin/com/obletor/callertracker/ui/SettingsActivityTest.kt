/*
 * Robolectric tests for SettingsActivity. Each test first signs in through LoginViewModel against
 * the server from rule.standIn(), then builds the screen and binds its root view. The screen's
 * text views, the sync-now button and the sign-out button are then checked. The first test seeds
 * one unsynced attempt so that sync-now has something to queue. The second test leaves the outbox
 * empty and checks the toast that says nothing is waiting.
 */
package com.obletor.callertracker.ui

import android.os.Looper
import android.view.ViewGroup
import androidx.work.WorkManager
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.alarm.until
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.databinding.ActivitySettingsBinding
import com.obletor.callertracker.sync.SyncScheduler
import com.obletor.callertracker.ui.login.LoginViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Settings for a caller signed in against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule val rule = AppRule()

    @Test
    fun showsTheCallerAndServerSyncsTheWaitingCallAndSignsOut() {
        val server = signIn()
        // One unsynced PendingAttempt sets the pending count to 1, which the "Uploading 1 call…"
        // toast below checks.
        runBlocking { AppDatabase.get(rule.app).attemptDao().insert(PendingAttempt("a1", 1001, "+919845010001", 0, 30, "outgoing", "interested", null)) }
        val (activity, b) = open()
        assertEquals("Signed in as Asha Rao", b.signedInAsText.text)
        assertEquals("Server: ${server.v2Url}", b.serverText.text)

        // The click sits inside the polled block, so it is repeated on each poll until the latest
        // toast counts the one seeded attempt.
        until("pending counted") { b.syncNowButton.performClick(); ShadowToast.getTextOfLatestToast() == "Uploading 1 call…" }
        // get() blocks on the future; the click must have enqueued unique work under
        // WORK_UPLOAD_NOW.
        assertTrue(WorkManager.getInstance(rule.app).getWorkInfosForUniqueWork(SyncScheduler.WORK_UPLOAD_NOW).get().isNotEmpty())

        b.logoutButton.performClick()
        until("signed out") { activity.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(TokenStore.get(rule.app).isLoggedIn)
        // After sign-out the seeded row no longer comes back in a batch of up to 10 unsynced
        // attempts.
        assertTrue(runBlocking { AppDatabase.get(rule.app).attemptDao().getUnsyncedBatch(10) }.isEmpty())
    }

    @Test
    fun syncNowWithNothingWaitingSaysSo() {
        signIn()
        val (_, b) = open()
        b.syncNowButton.performClick()
        // Draining the main looper lets the toast posted by the click appear before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Nothing waiting to upload", ShadowToast.getTextOfLatestToast())
    }

    /**
     * also returns the server itself, so the first test can compare its v2Url with the server
     * text.
     */
    private fun signIn() = rule.standIn().also {
        val login = LoginViewModel(rule.app)
        login.submit("asha", "asha@123")
        until("signed in") { login.state.value.signedIn }
    }

    private fun open(): Pair<SettingsActivity, ActivitySettingsBinding> {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The binding is built on the first child of android.R.id.content, the layout root the
        // activity set.
        return activity to ActivitySettingsBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }
}
