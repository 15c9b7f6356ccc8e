/*
 * Robolectric tests for TodayActivity, the home screen with its progress ring, tiles, notices and
 * navigation. Most tests sign in through LoginViewModel against the server from rule.standIn(),
 * and open returns only after the view model reports its first load. The tests then change data
 * straight through the AppDatabase DAOs. Each one polls with waitFor, which drains the main looper
 * between checks, until the bound views show the expected text. runSync pushes queued upload work
 * through the WorkManager test driver, so a sync finishes without waiting for network constraints.
 */
package com.obletor.callertracker.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.R
import com.obletor.callertracker.data.AppUpdateNotice
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.AttemptHistoryEntity
import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.data.local.PendingCall
import com.obletor.callertracker.data.local.QueueEntryEntity
import com.obletor.callertracker.data.wipe.DeadMan
import com.obletor.callertracker.oem.OemSetupActivity
import com.obletor.callertracker.stubs.StandInServer
import com.obletor.callertracker.sync.SyncScheduler
import com.obletor.callertracker.ui.brochures.BrochuresActivity
import com.obletor.callertracker.ui.login.LoginViewModel
import com.obletor.callertracker.ui.calling.CallingModeActivity
import com.obletor.callertracker.ui.notifications.NotificationCenterActivity
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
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
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class TodayActivityTest {
    @get:Rule val rule = AppRule()

    /**
     * Set only by signIn; a test that skips signIn must not read it, or lateinit throws.
     */
    private lateinit var server: StandInServer

    /** Asha signs in through the app's own login against the stand-in. */
    private fun signIn() {
        server = rule.standIn()
        val login = LoginViewModel(rule.app)
        login.submit("asha", "asha@123")
        await { login.state.value.signedIn }
    }

    /**
     * setup() runs the activity through create, start and resume. The controller is returned once
     * viewModel.loaded is true, so assertions start after the first read.
     */
    private fun open(): ActivityController<TodayActivity> =
        Robolectric.buildActivity(TodayActivity::class.java).setup().also { c -> await { c.get().viewModel.loaded.value } }

    /**
     * When waitFor gives up, the test fails with the message "timed out".
     */
    private fun await(what: () -> Boolean) = assertTrue("timed out", waitFor(what))

    /**
     * Each round drains the main looper, checks, then sleeps 10 ms so work off the main thread can
     * advance. 500 rounds give at least 5 s, and one last check follows the loop.
     */
    private fun waitFor(what: () -> Boolean): Boolean {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return true
            Thread.sleep(10)
        }
        return what()
    }

    /**
     * The result of waitFor is ignored so that a timeout fails on assertEquals, which shows the
     * expected and the actual text.
     */
    private fun awaitText(view: TextView, text: String) {
        waitFor { view.text.toString() == text }
        assertEquals(text, view.text.toString())
    }

    /** Runs the sync work that is waiting, as WorkManager would once the network is there. */
    private fun runSync() {
        // Each unfinished upload work item gets its constraints marked met so the test driver runs
        // it. The loop repeats until every item is finished; an empty list counts as finished at
        // once.
        val wm = WorkManager.getInstance(rule.app)
        val driver = WorkManagerTestInitHelper.getTestDriver(rule.app)!!
        await {
            wm.getWorkInfosForUniqueWork(SyncScheduler.WORK_UPLOAD_NOW).get()
                .onEach { if (!it.state.isFinished) driver.setAllConstraintsMet(it.id) }
                .all { it.state.isFinished }
        }
    }

    /**
     * Null when no Snackbar is on screen, since the Material snackbar_text view is then absent.
     */
    private fun snack(a: TodayActivity): String? =
        a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    @Test
    fun twoCallsRecordedLocallyMoveTheRingTalkAndTiles() {
        signIn()
        val today = open().get()
        val b = today.binding
        // The target and the shift window come from the sign-in's config, read together.
        awaitText(b.ringLabelText, "of 40 calls")
        assertEquals("0", b.ringValueText.text.toString())
        assertEquals("40 calls to go", b.ringCaptionText.text.toString())

        // Attempt times are offsets from the day window's start, so both attempts fall inside
        // today.
        val start = today.viewModel.dayWindow.value.startMillis
        runBlocking {
            val dao = AppDatabase.get(rule.app).attemptDao()
            // A 150 s interested call and a 0 s not_reachable call; both stay unsynced.
            dao.insert(PendingAttempt("u1", 1005, "+919845010005", start + 60_000, 150, "outgoing", "interested", null))
            dao.insert(PendingAttempt("u2", 1008, "+919845010008", start + 120_000, 0, "outgoing", "not_reachable", null))
            // Noon today in the system zone, so the follow-up counts as due today.
            val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            AppDatabase.get(rule.app).followupDao().upsert(FollowupEntity("f1", leadId = 1008, dueAt = noon))
        }

        awaitText(b.ringValueText, "2")
        assertEquals("38 calls to go", b.ringCaptionText.text.toString())
        // 2 calls against a target of 40 gives 2 / 40 = 0.05 of the ring.
        assertEquals("0.05", "%.2f".format(b.progressRing.progress))
        // Only one of the two attempts counts as connected; the not_reachable one lasted 0 s.
        awaitText(b.tileConnectedValue, "1")
        awaitText(b.tileDueValue, "1")
        assertEquals("Follow-ups due today: 1", b.tileDue.contentDescription)
        assertEquals("2", b.tileUnsyncedValue.text.toString())
        assertEquals("Not uploaded: 2", b.tileUnsynced.contentDescription)
        // The 150 s of talk against a 1h 30m (5400 s) goal is about 2.8%, shown as 3%. 5250 s are
        // left, shown as 1h 28m below.
        assertEquals("0h 02m of 1h 30m (3%)", b.talkSummaryText.text.toString())
        assertEquals("1h 28m to go", b.talkCaptionText.text.toString())
        // With both attempts still unsynced, the notice turns to the upload backlog.
        assertTrue(b.todayNotice.isShown)
        assertEquals("2 calls are waiting to upload. They go with the next sync.", b.noticeBody.text.toString())
    }

    @Test
    fun syncNowFillsTheCardsFromTheServer() {
        signIn()
        val today = open().get()
        val b = today.binding
        awaitText(b.syncStatusText, "Not synced yet. Sync now to get your leads.")

        b.syncNowButton.performClick()
        // The outbox is empty, so the snackbar says that nothing was waiting to upload.
        await { snack(today) == "Syncing. Nothing was waiting to upload." }
        // Only after the queued work runs does the status move to "Last synced".
        runSync()

        await { b.syncStatusText.text.startsWith("Last synced") }
        // The seed's two overdue follow-ups, one breached lead, two unread notifications, six leads
        // callable now (one due later today waits); the pack calls a lead a "customer".
        awaitText(b.tileOverdueValue, "2")
        awaitText(b.slaText, "1 customer is past its SLA")
        awaitText(b.notificationsBadge, "2")
        awaitText(b.queueHintText, "6 customers ready to call")
        assertFalse(b.todayNotice.isShown)
        await { b.erpCard.isShown }
        // The regexes pin only the format, since the counts come from the server's data.
        assertTrue(b.erpMonthText.text.matches(Regex("This month: Visits \\d+/\\d+ · Orders \\d+")))
        assertTrue(b.erpRankText.text.matches(Regex("Rank \\d of 2 · \\d+ points")))
    }

    @Test
    fun anExpiredSessionReturnsToSignIn() {
        signIn()
        val today = open().get()
        // After revocation the server rejects the saved token, so the sync run below fails
        // authentication.
        server.revokeTokens()
        today.binding.syncNowButton.performClick()
        runSync()

        await { today.isFinishing }
        val next = shadowOf(today).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // LoginActivity receives the session-expired message as a string resource id extra.
        assertEquals(R.string.error_session_expired, next.getIntExtra(LoginActivity.EXTRA_MESSAGE_RES, 0))
    }

    @Test
    fun signingOutClearsTheSessionAndReturnsToSignIn() {
        signIn()
        val today = open().get()
        shadowOf(today).clickMenuItem(R.id.action_logout)

        await { today.isFinishing }
        val next = shadowOf(today).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // A sign-out from the menu passes a different message resource from an expired session.
        assertEquals(R.string.leads_msg_signed_out, next.getIntExtra(LoginActivity.EXTRA_MESSAGE_RES, 0))
        assertFalse(TokenStore.get(rule.app).isLoggedIn)
    }

    @Test
    fun theDeadManCheckWipesAndReturnsToSignIn() {
        signIn()
        // The dead-man mark is set eight days back before the screen is built, so its check on
        // opening sees a stale mark.
        runBlocking { DeadMan.touch(rule.app, System.currentTimeMillis() - Duration.ofDays(8).toMillis()) }
        // Built without open(), which would wait for loaded; this test waits only for the screen
        // to finish.
        val today = Robolectric.buildActivity(TodayActivity::class.java).setup().get()

        await { today.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(today).nextStartedActivity.component?.className)
        assertFalse(TokenStore.get(rule.app).isLoggedIn)
    }

    @Test
    fun theMenuAndButtonsOpenTheirScreens() {
        // No sign-in here. Each nextStartedActivity pops one started intent, so every click is
        // matched with the intent it started.
        val today = open().get()
        val shadow = shadowOf(today)
        shadow.clickMenuItem(R.id.action_lead_list)
        assertEquals(LeadsActivity::class.java.name, shadow.nextStartedActivity.component?.className)
        shadow.clickMenuItem(R.id.action_setup)
        assertEquals(PermissionOnboardingActivity::class.java.name, shadow.nextStartedActivity.component?.className)
        shadow.clickMenuItem(R.id.action_history)
        assertEquals(HistoryActivity::class.java.name, shadow.nextStartedActivity.component?.className)
        shadow.clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, shadow.nextStartedActivity.component?.className)
        shadow.clickMenuItem(R.id.action_brochures)
        assertEquals(BrochuresActivity::class.java.name, shadow.nextStartedActivity.component?.className)
        shadow.clickMenuItem(R.id.action_oem_setup)
        assertEquals(OemSetupActivity::class.java.name, shadow.nextStartedActivity.component?.className)
        today.binding.notificationsBell.performClick()
        assertEquals(NotificationCenterActivity::class.java.name, shadow.nextStartedActivity.component?.className)
        shadow.clickMenuItem(R.id.action_sync_now)
        await { snack(today) == "Syncing. Nothing was waiting to upload." }

        // One queue entry is enough to enable the start-calling button.
        runBlocking { AppDatabase.get(rule.app).queueDao().upsertAll(listOf(QueueEntryEntity(1005, 3, 0))) }
        await { today.binding.startCallingButton.isEnabled }
        today.binding.startCallingButton.performClick()
        assertEquals(CallingModeActivity::class.java.name, shadow.nextStartedActivity.component?.className)
    }

    @Test
    fun aCallLeftOpenByACrashIsOfferedWhenTodayShows() {
        // The session is saved directly with no server, so the screen opens signed in without a
        // login.
        TokenStore.get(rule.app).saveSession("tok", 101, "Asha", "asha")
        // A call left open three minutes ago, as a crash would leave it.
        val started = System.currentTimeMillis() - 3 * 60_000
        val id = runBlocking { AppDatabase.get(rule.app).pendingCallDao().insert(PendingCall(leadId = 1002, phone = "+919845010002", startedAt = started)) }
        val today = open().get()

        // peekNextStartedActivity waits without consuming the intent, so nextStartedActivity below
        // still returns it.
        await { shadowOf(today).peekNextStartedActivity() != null }
        val form = shadowOf(today).nextStartedActivity
        assertEquals(DispositionActivity::class.java.name, form.component?.className)
        // The form gets the row id that insert returned, under the pending_call_id extra.
        assertEquals(id, form.getLongExtra("pending_call_id", 0))
    }

    @Test
    fun theUpdateNoticeShowsAndOpensTheDownload() {
        // Recorded before the screen opens, so the first load shows the update card.
        AppUpdateNotice.record(rule.app, "Version 3.6 is required", "https://calls.leadtracker.example/app.apk")
        val today = open().get()
        val b = today.binding
        await { b.updateCard.isShown }
        assertEquals("Version 3.6 is required", b.updateText.text.toString())
        b.updateButton.performClick()
        val next = shadowOf(today).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals(Uri.parse("https://calls.leadtracker.example/app.apk"), next.data)
    }

    @Test
    fun theMonitorStripSaysTrackingIsOffAndFixOpensTheChecklist() {
        val today = open().get()
        val b = today.binding
        // No phone permissions granted on this device.
        assertEquals("Call tracking is off", b.monitorStatusText.text.toString())
        assertTrue(b.monitorFixButton.isShown)
        b.monitorFixButton.performClick()
        assertEquals(PermissionOnboardingActivity::class.java.name, shadowOf(today).nextStartedActivity.component?.className)
    }

    /** The skeleton waits skeleton_delay_ms, and the first read finishing hides it. */
    @Test
    fun theSkeletonShowsOnlyWhileTheFirstReadIsSlow() {
        val today = open().get()
        val b = today.binding
        // By 300 ms the first read has finished, so the skeleton never appears and the content
        // stays visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(b.todaySkeleton.isShown)
        assertTrue(b.todayScroll.isShown)

        // Loading is forced on again so the delay can be timed from a known point.
        today.renderLoading(true)
        // At 299 ms the skeleton is still hidden, and it shows at 300 ms, so the delay the test
        // expects is exactly 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299))
        assertFalse(b.todaySkeleton.isShown)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(b.todaySkeleton.isShown)
        assertFalse(b.todayScroll.isShown)
    }

    /** Without a daily target the ring says so; the notice follows the queue, the calls and the backlog. */
    @Test
    fun theRingWithoutATargetAndTheNoticeBranches() {
        // No sign-in means no config target, so the ring falls back to a plain count.
        val today = open().get()
        val b = today.binding
        awaitText(b.ringCaptionText, "No daily target set")
        assertEquals("calls today", b.ringLabelText.text.toString())
        awaitText(b.noticeTitle, "Nothing to call yet")

        val db = AppDatabase.get(rule.app)
        val start = today.viewModel.dayWindow.value.startMillis
        // One queue entry hides the "nothing to call" notice.
        runBlocking { db.queueDao().upsertAll(listOf(QueueEntryEntity(1005, 3, 0))) }
        await { !b.todayNotice.isShown }
        runBlocking {
            // With the queue empty and one call made today, the notice reports everything called.
            // The offset start + 1 keeps the attempt inside today's window.
            db.queueDao().deleteAll()
            db.attemptHistoryDao().upsert(AttemptHistoryEntity("h1", leadId = 1005, startedAt = start + 1, callType = "outgoing", disposition = "callback"))
        }
        awaitText(b.noticeTitle, "All called for now")
        // An unsynced attempt switches the notice to the on-phone backlog wording.
        runBlocking { db.attemptDao().insert(PendingAttempt("u1", 1005, "+919845010005", start + 2, 0, "outgoing", "callback", null)) }
        awaitText(b.noticeTitle, "Saved on this phone")
    }
}
