package com.obletor.callertracker.sync

import android.app.NotificationManager
import android.os.Looper
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.R
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.events.CallerEvents
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.data.sync.SyncCursor
import com.obletor.callertracker.data.wipe.DeadMan
import com.obletor.callertracker.data.wipe.DeadManScheduler
import com.obletor.callertracker.data.wipe.WipeNotice
import com.obletor.callertracker.notifications.NotificationCenter
import com.obletor.callertracker.ui.LoginActivity
import com.obletor.callertracker.ui.login.LoginMessage
import com.obletor.callertracker.ui.login.LoginViewModel
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sync run, its triggers, the dead-man check and the server's wipe, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val rule = AppRule()
    private val app get() = rule.app
    private val wm get() = WorkManager.getInstance(app)
    private val driver get() = WorkManagerTestInitHelper.getTestDriver(app)!!
    private val db get() = AppDatabase.get(app)
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(nm)
    /**
     * Captured once per test instance, so attempt times and dead-man ages are all counted from the
     * same instant.
     */
    private val now = System.currentTimeMillis()

    /**
     * Idles the main looper on each round so main-thread work runs, and fails after ten seconds.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun work(name: String) = wm.getWorkInfosForUniqueWork(name).get()

    /** Signs in as Asha on the sign-in screen's ViewModel; returns its final state. */
    private fun signIn() = LoginViewModel(app).run {
        // Waits for submitting to end rather than for a sign-in, so a refused sign-in also returns
        // its state.
        submit("asha", "asha@123")
        until("sign-in") { !state.value.submitting }
        state.value
    }

    /** Lets the queued sync run as on a connected device, and waits for its end. */
    private fun runQueuedSync(): WorkInfo.State {
        // Expects exactly one unfinished upload, marks its constraints met as on a connected
        // device, then waits for a finished state and returns it.
        val id = work(SyncScheduler.WORK_UPLOAD_NOW).single { !it.state.isFinished }.id
        driver.setAllConstraintsMet(id)
        until("the sync run") { wm.getWorkInfoById(id).get()!!.state.isFinished }
        return wm.getWorkInfoById(id).get()!!.state
    }

    /**
     * Calls doWork directly, with no scheduler or constraints involved.
     */
    private fun runWorker(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

    /**
     * The phone is the lead id minus 1000, padded to four digits, so lead 1005 gets the suffix
     * 0005.
     */
    private fun attempt(leadId: Long, disposition: String, startedAt: Long, followupAt: Long? = null, attempts: Int = 0) =
        PendingAttempt(
            uuid = UUID.randomUUID().toString(), leadId = leadId, phone = "+91984501%04d".format(leadId - 1000),
            startedAt = startedAt, durationSec = 60, callType = "outgoing", disposition = disposition,
            notes = "Spoke about the rate", followupAt = followupAt, attempts = attempts,
        )

    /** Tables holding rows, beside sync_state (a cleared key stays as a row whose value is null). */
    private fun filledTables(): Map<String, Int> {
        // Lists the user tables, leaving out the SQLite and Room bookkeeping tables, counts each
        // one's rows, and keeps the non-empty tables other than sync_state. An empty map means
        // every table was emptied.
        val sql = db.openHelper.readableDatabase
        val tables = sql.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN " +
            "('android_metadata', 'room_master_table', 'sqlite_sequence')").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        return tables.associateWith { t -> sql.query("SELECT COUNT(*) FROM `$t`").use { it.moveToFirst(); it.getInt(0) } }
            .filter { (t, n) -> n > 0 && t != "sync_state" }
    }

    @Test
    fun aSyncRunUploadsTheOutboxAndBringsTheServersChanges() = runBlocking {
        val server = rule.standIn()
        assertTrue(signIn().signedIn)
        assertEquals(WorkInfo.State.SUCCEEDED, runQueuedSync())
        // The call list and the calls already made on it came down.
        assertTrue(db.queueDao().queue().any { it.lead?.id == 1008L })
        // Lead 1008 comes down with two earlier calls in its timeline.
        assertEquals(2, db.attemptHistoryDao().timeline(1008).size)
        val a1 = attempt(1001, "interested", now - 600_000, followupAt = now + 86_400_000)
        val a2 = attempt(1005, "not_reachable", now - 300_000)
        db.attemptDao().insertAll(listOf(a1, a2))
        // One item of each outbox kind is added locally: two attempts, an activity, an event
        // recorded without a sync of its own, and a read mark.
        NotificationCenter.logActivity(app, "lead_viewed", 1005)
        CallerEvents.record(app, "shift_started", requestSync = false)
        val announcement = "d0000000-0000-4000-8000-000000000001"
        NotificationCenter.markRead(app, announcement)
        server.updateLead(1004, mapOf("name" to "Fatima S. Shaikh"))

        // syncNow queues the upload-now work that runQueuedSync then releases.
        SyncScheduler.syncNow(app)
        assertEquals(WorkInfo.State.SUCCEEDED, runQueuedSync())

        assertTrue(server.attempts.map { it["uuid"] }.containsAll(listOf(a1.uuid, a2.uuid)))
        // Kept as synced: the call history and crash recovery still see them; the server's copy
        // came back as history for Today's counts and the timelines.
        listOf(a1, a2).forEach {
            assertTrue(db.attemptDao().getByUuid(it.uuid)!!.synced)
            assertNotNull(db.attemptHistoryDao().getById(it.uuid))
        }
        // Exactly one activity and one event reached the server, and nothing is left unsynced
        // locally.
        assertEquals(1, server.activities.size)
        assertTrue(db.activityDao().getUnsyncedBatch(10).isEmpty())
        assertEquals("shift_started", server.events.values.single()["type"])
        assertEquals(0, db.callerEventDao().unsyncedCount())
        assertNotNull(server.notifications.first { it["uuid"] == announcement }["read_at"])
        assertEquals("Fatima S. Shaikh", db.leadDao().getById(1004)!!.name)
    }

    @Test
    fun signInArmsThePeriodicTriggerAndSignOutCancelsIt() {
        rule.standIn()
        signIn()
        // Sign-in queued exactly one periodic trigger, one dead-man check and one immediate run.
        val periodic = work(SyncScheduler.WORK_UPLOAD_PERIODIC).single()
        assertEquals(WorkInfo.State.ENQUEUED, work(DeadManScheduler.WORK_DEAD_MAN).single().state)
        assertEquals(1, work(SyncScheduler.WORK_UPLOAD_NOW).size)
        // A tick of the trigger queues one more run behind the one sign-in queued.
        driver.setAllConstraintsMet(periodic.id)
        driver.setPeriodDelayMet(periodic.id)
        until("the trigger's run") { work(SyncScheduler.WORK_UPLOAD_NOW).size == 2 }

        // Sign-out cancels every run of all three unique works.
        SyncScheduler.onSignedOut(app)
        (work(SyncScheduler.WORK_UPLOAD_NOW) + work(SyncScheduler.WORK_UPLOAD_PERIODIC) + work(DeadManScheduler.WORK_DEAD_MAN))
            .forEach { assertEquals(WorkInfo.State.CANCELLED, it.state) }
    }

    @Test
    fun aRefusedRowIsIsolatedAndReportedWhileTheOthersUpload() = runBlocking {
        val server = rule.standIn()
        signIn()
        // The refused row has failed nine runs before this one.
        val rows = (0..4).map { attempt(1001 + it.toLong(), "not_reachable", now - 600_000 + it * 1000, attempts = if (it == 2) 9 else 0) }
        val poison = rows[2]
        server.poisonAttempts += poison.uuid
        db.attemptDao().insertAll(rows)

        // The run succeeds even though the server refuses one row: the other rows upload, and the
        // refused row's count goes from 9 to 10 with its error stored.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val uploaded = server.attempts.map { it["uuid"] }
        assertTrue(uploaded.containsAll(rows.map { it.uuid } - poison.uuid))
        assertFalse(poison.uuid in uploaded)
        val stuck = db.attemptDao().getByUuid(poison.uuid)!!
        assertEquals(10, stuck.attempts)
        assertEquals("attempt ${poison.uuid} refused", stuck.lastError)
        // At 10 attempts the stuck-rows notification is not yet raised.
        assertNull(notifications.getNotification(4002))

        // Past the attempt cap it is no longer sent, and the "rows stuck" alarm goes up.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val alarm = notifications.getNotification(4002)
        assertNotNull(nm.getNotificationChannel(alarm.channelId))
        assertEquals(app.resources.getQuantityString(R.plurals.notif_sync_stuck_text, 1, 1),
            alarm.extras.getString("android.text"))
    }

    @Test
    fun anExpiredSessionRaisesTheSessionExpiredNotificationUntilTheNextSignIn() {
        val server = rule.standIn()
        signIn()
        server.revokeTokens()

        // A revoked token fails the run and signs the device out. Notification 4001 on call_prompt
        // opens the sign-in screen with force_login set.
        assertEquals(ListenableWorker.Result.failure(), runWorker())
        assertFalse(TokenStore.get(app).isLoggedIn)
        val alarm = notifications.getNotification(4001)
        assertEquals("call_prompt", alarm.channelId)
        val tap = shadowOf(alarm.contentIntent).savedIntent
        assertEquals(LoginActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("force_login", false))

        signIn()
        // The next successful sign-in removes notification 4001.
        assertNull(notifications.getNotification(4001))
    }

    @Test
    fun aDevicePastItsDeadManDaysIsWipedAndTheNoticeWaitsForSignIn() = runBlocking {
        rule.standIn()
        signIn()
        assertEquals(WorkInfo.State.SUCCEEDED, runQueuedSync())
        // The last valid sync was 8 days ago; the server's dead_man_days is 7.
        DeadMan.touch(app, now - 8 * 86_400_000L)
        // Meeting the period delay makes the dead-man check run. A cleared sync baseline shows
        // that the wipe has happened.
        driver.setPeriodDelayMet(work(DeadManScheduler.WORK_DEAD_MAN).single().id)
        until("the wipe") { runBlocking { DeadMan.lastAuthenticatedSyncMillis(app) } == null }

        assertFalse(TokenStore.get(app).isLoggedIn)
        // After the wipe every table is empty and the notice is of the dead-man kind.
        assertEquals(emptyMap<String, Int>(), filledTables())
        assertTrue(WipeNotice.isDeadMan(WipeNotice.peek(app)))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        until("the sign-in form") { login.findViewById<TextView>(R.id.errorText) != null }
        assertEquals(app.getString(R.string.error_login_dead_man), login.findViewById<TextView>(R.id.errorText)!!.text.toString())
    }

    @Test
    fun deadManRules() {
        val day = 86_400_000L
        // An age of exactly 7 days wipes and one millisecond less keeps. Zero days wipes a
        // one-day-old sync. A null baseline gives NO_BASELINE. A signed-out device gives
        // SIGNED_OUT whatever its age.
        assertEquals(DeadMan.Decision.WIPE, DeadMan.decide(true, now - 7 * day, 7, now))
        assertEquals(DeadMan.Decision.KEEP, DeadMan.decide(true, now - 7 * day + 1, 7, now))
        assertEquals(DeadMan.Decision.WIPE, DeadMan.decide(true, now - day, 0, now))
        assertEquals(DeadMan.Decision.NO_BASELINE, DeadMan.decide(true, null, 7, now))
        assertEquals(DeadMan.Decision.SIGNED_OUT, DeadMan.decide(false, now - 30 * day, 7, now))
    }

    @Test
    fun aWipeOrderedByTheServerWipesTheDeviceAtSyncAndAtSignIn() = runBlocking {
        val server = rule.standIn()
        signIn()
        assertEquals(WorkInfo.State.SUCCEEDED, runQueuedSync())
        server.wipes[101] = "deactivated"

        // The run still returns success while it wipes the session, every table and the sync
        // cursor, and reports a "wiped" event.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertFalse(TokenStore.get(app).isLoggedIn)
        assertEquals(emptyMap<String, Int>(), filledTables())
        assertNull(SyncCursor.since(app))
        // The notice is consumed here, yet the refused sign-in below leaves the same reason in
        // place, so a later peek finds it.
        assertEquals("deactivated", WipeNotice.consume(app))
        assertEquals("wiped", server.events.values.single()["type"])

        val refused = signIn()
        // The refused sign-in carries the wiped message with one argument, "supervisor", and
        // leaves the device signed out.
        assertEquals(LoginMessage.Vocab(R.string.error_login_wiped, R.string.t_error_login_wiped, listOf("supervisor")), refused.message)
        assertFalse(TokenStore.get(app).isLoggedIn)
        assertEquals("deactivated", WipeNotice.peek(app))
    }
}
