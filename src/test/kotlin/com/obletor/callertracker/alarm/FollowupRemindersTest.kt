/*
 * Robolectric tests for follow-up reminders, from saving a row to the alarm, the notification and
 * its actions. Saving goes through FollowupAlarmBridge, which writes the row and then arms an
 * AlarmManager alarm 15 minutes before the due time. Firing that alarm makes FollowupAlarmReceiver
 * post a card with snooze and call-now actions, and also record the notice and an activity row.
 * The top-level helpers are internal so other test classes can reuse them: a server sign-in with a
 * first sync, a polling wait, a wait for receivers' goAsync work, and a forced run of queued
 * WorkManager uploads. Timestamps are relative to `now`, which is captured once per test instance.
 */
package com.obletor.callertracker.alarm

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.LoginV2Request
import com.obletor.callertracker.sync.DeltaSync
import com.obletor.callertracker.ui.disposition.FollowupAlarmBridge
import com.obletor.callertracker.ui.leadcontext.LeadContextActivity
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/**
 * Milliseconds in a minute, so HOUR is 3_600_000.
 */
private const val MIN = 60_000L
private const val HOUR = 60 * MIN
/** The stand-in's follow-up for Arjun (lead 1003), due 20 minutes after the server starts. */
private const val ARJUN_FOLLOWUP = "f0000000-0000-4000-8000-000000001003"

/** Signs in as Asha on the stand-in and pulls her register, as the sign-in and first sync do. */
internal fun signInAsAsha(app: Application) = runBlocking {
    // body()!! ends the test with an exception if the login gives no body.
    val login = ApiClientV2.service(app).login(LoginV2Request("asha", "asha@123")).body()!!
    // The session is stored before the pull, so DeltaSync.pull runs as this user; later tests read
    // follow-ups that this pull wrote.
    TokenStore.get(app).saveSession(login.token!!, login.user!!.id, login.user!!.name, "asha")
    DeltaSync.pull(app)
}

/** Waits (at most 15 s) for [done], running the main looper meanwhile. */
internal fun until(what: String, done: () -> Boolean) {
    // The deadline is wall-clock time, because the awaited work runs on background threads and not
    // only on the looper.
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        // The check runs before each idle, so the loop fails as soon as the deadline has passed
        // while done() is still false.
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        // Idling runs main-thread tasks that are already posted, and the sleep lets background
        // coroutines move on between checks.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Runs delivered broadcasts and waits for the work the receivers took off with goAsync(). */
internal fun settleReceivers() {
    // The first idle delivers pending broadcasts, so the receivers launch their jobs before those
    // jobs are collected below.
    shadowOf(Looper.getMainLooper()).idle()
    runBlocking {
        listOf(FollowupAlarmReceiver::class.java, FollowupActionReceiver::class.java).forEach { receiver ->
            val scope = receiver.getDeclaredField("SCOPE").apply { isAccessible = true }.get(null) as CoroutineScope
            // Only the children alive at this moment are joined, so the looper is idled again
            // afterwards for whatever they posted.
            scope.coroutineContext[Job]!!.children.toList().joinAll()
        }
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the queued upload [uniqueName] as if the network were up, and waits for it to end. */
internal fun runQueuedWork(app: Application, uniqueName: String) {
    val work = WorkManager.getInstance(app)
    // single() throws unless exactly one work item exists under this unique name.
    val id = work.getWorkInfosForUniqueWork(uniqueName).get().single().id
    // The test driver marks every constraint as met, so work that waits for the network can run.
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
    until("$uniqueName to finish") { work.getWorkInfoById(id).get()!!.state.isFinished }
}

@RunWith(RobolectricTestRunner::class)
class FollowupRemindersTest {
    /**
     * AppRule supplies the application, and can start a local server through standIn().
     */
    @get:Rule val rule = AppRule()

    /**
     * These are getters rather than stored values, so every access reads through the rule's
     * current app.
     */
    private val app get() = rule.app
    private val dao get() = AppDatabase.get(app).followupDao()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    private val shade get() = shadowOf(notificationManager)
    /**
     * One timestamp per test instance, so due times and expected trigger times agree exactly.
     */
    private val now = System.currentTimeMillis()

    /**
     * Exact alarms are allowed by default, and the degraded-mode test turns them off itself.
     */
    @Before
    fun exactAlarmsAllowed() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    /**
     * dueAt is now + dueIn, so followup("f-a", 1003, 2 * HOUR) is due two hours from now.
     */
    private fun followup(id: String, leadId: Long, dueIn: Long) =
        FollowupEntity(id = id, leadId = leadId, dueAt = now + dueIn, note = "Confirm the co-applicant", createdAt = now)

    /** Saves [f] as the outcome form does: the row, then its alarm. */
    private fun save(f: FollowupEntity): FollowupAlarmBridge.Result {
        // The row is written before the alarm is armed, matching the order in which the outcome
        // form does these.
        runBlocking { dao.upsert(f) }
        return FollowupAlarmBridge.schedule(app, f)
    }

    /**
     * Due reminders and due-time prompts share AlarmManager, so alarms are told apart by their
     * PendingIntent's action.
     */
    private fun alarmsFor(action: String) =
        alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }

    /** Arms [f]'s reminder, fires it and returns the card it posted. */
    private fun ring(f: FollowupEntity): Notification {
        // The reminder is armed again here, and the alarm for this follow-up is picked out by its
        // intent data ending in the id.
        FollowupAlarms.schedule(app, f)
        val alarm = alarmsFor(FollowupAlarms.ACTION_FOLLOWUP_DUE)
            .single { shadowOf(it.operation).savedIntent.data.toString().endsWith(f.id) }
        // fireAlarm delivers the PendingIntent that was scheduled, the same way a real trigger
        // would.
        alarms.fireAlarm(alarm)
        settleReceivers()
        // The card is looked up by the tag "followup:" plus the id.
        return shade.getNotification("followup:${f.id}", 6001)
    }

    /**
     * The broadcast is sent straight to the receiver, skipping AlarmManager, which acts like an
     * alarm being delivered again.
     */
    private fun fire(action: String, f: FollowupEntity) {
        app.sendBroadcast(
            Intent(app, FollowupAlarmReceiver::class.java).setAction(action).putExtra(FollowupAlarms.EXTRA_FOLLOWUP_ID, f.id),
        )
        settleReceivers()
    }

    /**
     * Writes a lead row, so the card title can show the lead's name.
     */
    private fun lead(id: Long, name: String) = runBlocking {
        AppDatabase.get(app).leadDao().upsertAll(listOf(LeadEntity(id, name, "+919845010003", "Home Loan", now)))
    }

    @Test
    fun savedFollowupsArmAlarmsThatFollowTheTableUntilSignOut() = runBlocking {
        // a is due in 2 h and b in 4 h.
        val a = followup("f-a", 1003, 2 * HOUR)
        val b = followup("f-b", 1004, 4 * HOUR)
        assertEquals(FollowupAlarmBridge.Result.EXACT, save(a))
        assertEquals(FollowupAlarmBridge.Result.EXACT, save(b))
        val armed = alarmsFor(FollowupAlarms.ACTION_FOLLOWUP_DUE)
        // Each trigger is 15 minutes before its due time, so a's alarm is at now + 1 h 45 min.
        assertEquals(setOf(a.dueAt - 15 * MIN, b.dueAt - 15 * MIN), armed.map { it.triggerAtMs }.toSet())
        assertTrue(armed.all { it.windowLengthMs == ShadowAlarmManager.WINDOW_EXACT })

        // The app's start left the watcher on the table: a changed due time is re-armed.
        dao.snooze(a.id, a.dueAt + HOUR)
        until("the re-armed alarm") {
            alarmsFor(FollowupAlarms.ACTION_FOLLOWUP_DUE).any { it.triggerAtMs == a.dueAt + 45 * MIN }
        }

        // Two pending follow-ups give a count of 2, and afterwards no alarm of either kind is
        // left.
        assertEquals(2, FollowupAlarms.cancelAllPending(app))
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
    }

    @Test
    fun withoutExactAlarmsTheReminderIsArmedInexactlyAndTheWarningPosted() {
        // With exact alarms denied, the bridge reports INEXACT, uses a heuristic window and posts
        // a warning card.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // A device that never warned: no late task of an earlier test left its warning time here.
        app.getSharedPreferences("caller_tracker_alarms", 0).edit().clear().commit()
        assertEquals(FollowupAlarmBridge.Result.INEXACT, save(followup("f-a", 1003, 2 * HOUR)))
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms.scheduledAlarms.single().windowLengthMs)
        assertNotNull(shade.getNotification("exact_alarm_degraded", 6003))
    }

    @Test
    fun aDueAlarmPostsTheReminderRecordedInTheCentreAndDismissingReadsIt() = runBlocking {
        lead(1003, "Arjun Mehta")
        // The follow-up is due in 10 minutes, so its reminder time of due − 15 min has already
        // passed when it is armed.
        val f = followup("f-a", 1003, 10 * MIN)
        save(f)
        val card = ring(f)
        assertEquals(FollowupNotifier.CHANNEL_FOLLOWUP, card.channelId)
        assertEquals("Follow-up: Arjun Mehta", card.extras.getString(Notification.EXTRA_TITLE))
        // The order matters: actions[0] is snooze and actions[1] is call-now, as the later tests
        // use them.
        assertEquals(listOf("Snooze 15 min", "Call now"), card.actions.map { it.title.toString() })
        val notices = AppDatabase.get(app).notificationDao()
        // The notice row's id is the same as the card's tag, and the notice stays unread until the
        // card is dismissed.
        assertEquals("followup_due", notices.getById("followup:f-a")!!.type)
        assertNull(notices.getById("followup:f-a")!!.readAt)
        // Firing the reminder queues a single unsynced activity row of type alarm_fired.
        assertEquals(listOf("alarm_fired"), AppDatabase.get(app).activityDao().getUnsyncedBatch(10).map { it.type })
        // The "call now" prompt waits for the due time itself.
        assertEquals(listOf(f.dueAt), alarmsFor(FollowupAlarms.ACTION_FOLLOWUP_NOW).map { it.triggerAtMs })

        // The system sends deleteIntent when the card is swiped away, and sending it by hand marks
        // the notice as read.
        card.deleteIntent.send()
        settleReceivers()
        assertNotNull(notices.getById("followup:f-a")!!.readAt)
    }

    @Test
    fun afterTheFirstSyncTheServersFollowupsHaveTheirReminders() {
        rule.standIn()
        signInAsAsha(app)
        // This is the seeded follow-up that the first sync pulled from the server's data.
        val arjun = runBlocking { dao.getById(ARJUN_FOLLOWUP) }!!
        // The sync arms its alarms without anything here asking, so the test polls until the
        // reminder shows up at dueAt − 15 min.
        until("the seeded follow-up's reminder") {
            alarmsFor(FollowupAlarms.ACTION_FOLLOWUP_DUE)
                .any { shadowOf(it.operation).savedIntent.data.toString().endsWith(arjun.id) && it.triggerAtMs == arjun.dueAt - 15 * MIN }
        }
    }

    @Test
    fun callNowOpensTheLeadsCardWhichTakesTheLockAndDialsOnce() {
        val server = rule.standIn()
        signInAsAsha(app)
        // Granting CALL_PHONE lets the lead card dial directly rather than asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // The lead card as the merged manifest declares it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, LeadContextActivity::class.java))
        // actions[1] is "Call now", and the last saved intent of its PendingIntent is the activity
        // launch it carries.
        val opened = shadowOf(ring(runBlocking { dao.getById(ARJUN_FOLLOWUP) }!!).actions[1].actionIntent).savedIntents.last()
        assertEquals(LeadContextActivity::class.java.name, opened.component!!.className)

        // The lead card is started with the same intent the notification action would launch.
        val card = Robolectric.buildActivity(LeadContextActivity::class.java, opened).setup()
        until("the dial") { shadowOf(card.get()).peekNextStartedActivity() != null }
        val dial = shadowOf(card.get()).nextStartedActivity
        // The dial is an ACTION_CALL to the lead's stored number.
        assertEquals(Intent.ACTION_CALL to "+919845010003", dial.action to dial.data!!.schemeSpecificPart)
        // The server's row for lead 1003 now records a lock holder, so opening the card took the
        // lock.
        assertEquals("101", server.leads.first { it["id"] == 1003L }["locked_by"])

        // Recreated, as on rotation, it does not dial again.
        card.recreate()
        // The test waits until the rebuilt card has loaded, so a second dial would already have
        // started by then.
        until("the card drawn again") { card.get().lastState?.loaded == true }
        assertNull(shadowOf(card.get()).peekNextStartedActivity())
    }

    @Test
    fun snoozeMovesTheFollowupByThePolicyHereAndOnTheServer() = runBlocking {
        val server = rule.standIn()
        signInAsAsha(app)
        // Arjun's follow-up, due in 20 minutes: the snooze moves it 15 minutes on.
        val f = dao.getById(ARJUN_FOLLOWUP)!!
        // actions[0] is the snooze action.
        ring(f).actions[0].actionIntent.send()
        settleReceivers()
        // The follow-up is due at now + 20 min, so it moves to now + 35 min and its reminder moves
        // to now + 20 min.
        val moved = f.dueAt + 15 * MIN
        assertEquals(moved, dao.getById(f.id)!!.dueAt)
        assertTrue(alarmsFor(FollowupAlarms.ACTION_FOLLOWUP_DUE).any { it.triggerAtMs == moved - 15 * MIN })

        // The snooze upload is queued as unique work named after the follow-up, and runs only once
        // its constraints are forced.
        runQueuedWork(app, "followup_snooze:${f.id}")
        val onServer = server.followups.single { it["uuid"] == f.id }["due_at"] as String
        // The server keeps due_at as an offset date-time string, which is compared here in epoch
        // milliseconds.
        assertEquals(moved, OffsetDateTime.parse(onServer).toInstant().toEpochMilli())
        // The local row is marked synced only after the upload succeeds.
        assertTrue(dao.getById(f.id)!!.synced)
    }

    @Test
    fun alarmsRingOnlyPendingFollowupsOncePerDueTimeAndPromptOnlyWhenDue() = runBlocking {
        val f = followup("f-a", 1003, 10 * MIN)
        save(f)
        // Ringing records that the reminder went off for this due time.
        ring(f)
        // Clearing the shade means each later size() counts only what the next fire posts.
        notificationManager.cancelAll()
        // A rebuild re-arms reminded rows; the reminder does not ring twice for one due time.
        fire(FollowupAlarms.ACTION_FOLLOWUP_DUE, f)
        assertEquals(0, shade.size())
        // Snoozed past its reminder, it rings again at the new time.
        dao.snooze(f.id, f.dueAt + HOUR)
        fire(FollowupAlarms.ACTION_FOLLOWUP_DUE, f)
        assertEquals(1, shade.size())
        // The due-time prompt of a follow-up snoozed past it stays quiet; once due, it posts.
        fire(FollowupAlarms.ACTION_FOLLOWUP_NOW, f)
        assertNull(shade.getNotification("followup-now:f-a", 6001))
        // A due time one minute in the past makes the prompt owed.
        dao.snooze(f.id, now - MIN)
        fire(FollowupAlarms.ACTION_FOLLOWUP_NOW, f)
        assertNotNull(shade.getNotification("followup-now:f-a", 6001))
        // A resolved follow-up rings nothing.
        notificationManager.cancelAll()
        // With status "done", even a fresh due time posts no reminder.
        dao.setStatus(f.id, "done", now)
        dao.snooze(f.id, now + HOUR)
        fire(FollowupAlarms.ACTION_FOLLOWUP_DUE, f)
        assertEquals(0, shade.size())
    }

    @Test
    fun promptsAreOwedAfterTheReminderUntilTheDueTime() {
        // The follow-up is due in 1 minute and was reminded 1 minute ago, which is the case where
        // a prompt is owed.
        val rung = FollowupEntity(id = "a", leadId = 1, dueAt = now + MIN, remindedAt = now - MIN)
        assertTrue(DueNowPolicy.owesPrompt(rung, now))
        assertFalse(DueNowPolicy.owesPrompt(rung.copy(remindedAt = null), now))
        // When dueAt equals now, no prompt is owed, so the window is open only while now is
        // strictly before the due time.
        assertFalse(DueNowPolicy.owesPrompt(rung.copy(dueAt = now), now))
        assertFalse(DueNowPolicy.owesPrompt(rung.copy(status = "done"), now))
        val unrung = rung.copy(id = "b", remindedAt = null)
        // Of the reminded row a and the unreminded row b, only a is returned for re-arming.
        assertEquals(listOf("a"), DueNowPolicy.toRearm(listOf(rung), listOf(rung, unrung), now).map { it.id })
    }
}
