package com.obletor.callertracker.push

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.widget.TextView
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.R
import com.obletor.callertracker.alarm.FollowupAlarms
import com.obletor.callertracker.alarm.runQueuedWork
import com.obletor.callertracker.alarm.signInAsAsha
import com.obletor.callertracker.alarm.until
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.data.wipe.WipeNotice
import com.obletor.callertracker.sync.SyncScheduler
import com.obletor.callertracker.ui.LoginActivity
import com.obletor.callertracker.ui.login.LoginViewModel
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
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val rule = AppRule()

    /**
     * These are getters, so each use fetches through the app again instead of holding an object
     * from before the test's steps.
     */
    private val app get() = rule.app
    private val db get() = AppDatabase.get(app)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val shade get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Lazy, so the service is created at the first push or token, after the test has set up its
     * server and session.
     */
    private val service by lazy { Robolectric.setupService(CallerFirebaseMessagingService::class.java) }

    /** Delivers a data message to the app's messaging service, as FCM does. */
    private fun push(vararg data: Pair<String, String>, id: String = "m-1") =
        service.onMessageReceived(RemoteMessage.Builder("to").setMessageId(id).setData(mapOf(*data)).build())

    /**
     * Keeps only unfinished work, so runs that finished or were cancelled in earlier steps are not
     * counted.
     */
    private fun queued(uniqueName: String) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get().filter { !it.state.isFinished }

    /**
     * Inserts an attempt row that is not yet synced; the heartbeat test expects it as a
     * pending_count of 1.
     */
    private fun unsyncedAttempt(uuid: String) = runBlocking {
        db.attemptDao().insert(PendingAttempt(uuid, 1005, "+919845010005", System.currentTimeMillis(), 40, "outgoing", "interested", null))
    }

    @Test
    fun aSyncNowPushRunsASyncThatBringsTheServersChange() = runBlocking {
        val server = rule.standIn()
        signInAsAsha(app)
        // The lead changes on the server only after sign-in, so only a fresh sync can bring the
        // new name down.
        server.updateLead(1003, mapOf("name" to "Arjun Mehta (NRI)"))
        push("type" to "sync_now")
        // The push only queues the upload; running it here lets the lead table be checked after
        // the sync.
        runQueuedWork(app, SyncScheduler.WORK_UPLOAD_NOW)
        assertEquals("Arjun Mehta (NRI)", db.leadDao().getById(1003)!!.name)
    }

    @Test
    fun aFollowupDuePushRemindsAndRebuildsTheAlarms() = runBlocking {
        // Exact alarms are allowed, so the follow-up watcher can schedule them.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        rule.standIn()
        signInAsAsha(app)
        // A follow-up saved on this phone, armed by the watcher; then a quiet, emptied alarm set.
        val f = FollowupEntity(id = "f-local", leadId = 1003, dueAt = System.currentTimeMillis() + 3_600_000)
        db.followupDao().upsert(f)
        until("the follow-up armed") { alarms.scheduledAlarms.isNotEmpty() }
        Thread.sleep(1_000)
        // Clearing the alarms after the watcher armed them leaves an empty set, so any alarm seen
        // after the push was scheduled by the push.
        FollowupAlarms.cancelAllPending(app)
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)

        push("type" to "followup_due", "followup_uuid" to f.id, "lead_id" to "1003")
        // A follow-up held on the phone is posted under tag "followup:" plus its id with id 6001.
        // The unknown follow-up further down is posted as a plain update under 6002 instead.
        assertNotNull(shade.getNotification("followup:${f.id}", 6001))
        until("the alarms rebuilt") { alarms.scheduledAlarms.isNotEmpty() }
    }

    @Test
    fun aWipePushWipesTheDeviceSignedInOrNot() = runBlocking {
        val server = rule.standIn()
        signInAsAsha(app)
        // The type is padded with spaces and still wipes, so the service matches the type with the
        // spaces trimmed.
        push("type" to " wipe ")
        assertFalse(TokenStore.get(app).isLoggedIn)
        assertEquals(emptyList<Any>(), db.leadDao().getAll())
        // The server heard of it while the session still held.
        assertEquals(listOf("wiped"), server.events.values.map { it["type"] })
        // The app's start shows the sign-in form, saying why.
        Robolectric.buildActivity(LoginActivity::class.java).setup().use { c ->
            shadowOf(Looper.getMainLooper()).idle()
            val message = c.get().findViewById<TextView>(R.id.errorText)!!.text.toString()
            assertEquals(app.getString(R.string.error_login_wiped), message)
        }

        // Signed out, a wipe is still honoured (and nothing else is).
        push("type" to "wipe")
        // A wipe received while signed out still leaves a notice, and the notice records "push" as
        // its source.
        assertEquals("push", WipeNotice.peek(app))
        push("type" to "sync")
        push("type" to "announcement", "uuid" to "u-1")
        // Neither the sync push nor the announcement push queued work or stored a row while signed
        // out.
        assertEquals(emptyList<Any>(), queued(SyncScheduler.WORK_UPLOAD_NOW))
        assertNull(db.notificationDao().getById("u-1"))
    }

    @Test
    fun aPushOfAnUnknownTypeIsOnlyListedAndShown() = runBlocking {
        rule.standIn()
        signInAsAsha(app)
        val leads = db.leadDao().getAll()
        // An unknown type is neither a wipe nor a sync: it is stored with its type and shown under
        // "update:" plus its uuid, with id 6002.
        push("type" to "quiz_night", "title" to "Quiz at 6", "uuid" to "u-9")
        assertTrue(TokenStore.get(app).isLoggedIn)
        assertEquals(leads, db.leadDao().getAll())
        assertEquals(emptyList<Any>(), queued(SyncScheduler.WORK_UPLOAD_NOW))
        assertEquals("quiz_night", db.notificationDao().getById("u-9")!!.type)
        assertEquals("Quiz at 6", shade.getNotification("update:u-9", 6002).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun eachTypeRecordsShowsOrSyncsAsTheServiceSays() = runBlocking {
        rule.standIn()
        signInAsAsha(app)
        val notices = db.notificationDao()
        // A plain sync push queues a sync and records nothing.
        push("type" to "sync", id = "m-sync")
        // Exactly one upload is queued. It is cancelled afterwards so the next step's count starts
        // from zero again.
        assertEquals(1, queued(SyncScheduler.WORK_UPLOAD_NOW).size)
        assertNull(notices.getById("fcm:m-sync"))
        WorkManager.getInstance(app).cancelUniqueWork(SyncScheduler.WORK_UPLOAD_NOW).result.get()

        // A new lead: listed, shown, and synced in.
        push("type" to "lead_assigned", "lead_id" to "1012", "body" to "Pool lead", id = "m-la")
        assertEquals(1012L, notices.getById("fcm:m-la")!!.leadId)
        assertNotNull(shade.getNotification("update:fcm:m-la", 6002))
        assertEquals(1, queued(SyncScheduler.WORK_UPLOAD_NOW).size)
        WorkManager.getInstance(app).cancelUniqueWork(SyncScheduler.WORK_UPLOAD_NOW).result.get()

        // Target and system notes are listed and shown only; a blank type counts as system.
        push("type" to "target", "title" to "40 calls today", id = "m-t")
        // A message with no type field is stored as "system".
        push("title" to "Maintenance", id = "m-s")
        assertEquals("target", notices.getById("fcm:m-t")!!.type)
        assertEquals("system", notices.getById("fcm:m-s")!!.type)
        assertEquals(emptyList<Any>(), queued(SyncScheduler.WORK_UPLOAD_NOW))

        // A follow-up the phone doesn't hold: a plain note, and a sync to fetch it.
        push("type" to "followup_due", "followup_uuid" to "f-unknown")
        // A follow-up id the phone does not hold gets a plain update notification and a sync to
        // fetch it.
        assertNotNull(shade.getNotification("update:followup:f-unknown", 6002))
        assertEquals(1, queued(SyncScheduler.WORK_UPLOAD_NOW).size)
        WorkManager.getInstance(app).cancelUniqueWork(SyncScheduler.WORK_UPLOAD_NOW).result.get()

        // Dropped messages: a sync recovers them.
        service.onDeletedMessages()
        assertEquals(1, queued(SyncScheduler.WORK_UPLOAD_NOW).size)
    }

    @Test
    fun afterSignInTheHeartbeatCarriesTheTokenAndTheUnsyncedCount() {
        val server = rule.standIn()
        // FCM hands the phone its token before anyone signs in: nothing to register yet.
        service.onNewToken("tok-1")
        // The registration work runs before any session exists and sends no heartbeat; the token
        // is kept for later.
        runQueuedWork(app, "fcm_registration")
        assertTrue(server.heartbeats.isEmpty())
        val login = LoginViewModel(app)
        login.submit("asha", "asha@123")
        // Waits for the view model to report signed in before the attempt row is added and
        // registration runs again.
        until("the sign-in") { login.state.value.signedIn }
        unsyncedAttempt("a-1")
        runQueuedWork(app, "fcm_registration")
        // The heartbeat is keyed by user id 101. It carries the token received before sign-in, the
        // one unsynced attempt, and monitoring off, since no monitor service runs in this test.
        val beat = server.heartbeats.getValue(101L)
        assertEquals("tok-1", beat["fcm_token"])
        assertEquals(1L, beat["pending_count"])
        assertEquals(false, beat["monitoring_active"])
    }

    @Test
    fun newTokensRegisterOnceEachAndSignOutForgetsTheRegistration() = runBlocking {
        val server = rule.standIn()
        signInAsAsha(app)
        service.onNewToken("tok-1")
        runQueuedWork(app, "fcm_registration")
        // The heartbeat's uuid identifies the sent heartbeat: an unchanged uuid after a later run
        // means nothing new was sent.
        val first = server.heartbeats.getValue(101L)["uuid"]
        assertTrue(Fcm.isRegistered(app, 101, "tok-1"))

        // The same token for the same user is not sent again.
        PushRegistrar.onSignedIn(app)
        runQueuedWork(app, "fcm_registration")
        assertEquals(first, server.heartbeats.getValue(101L)["uuid"])

        // A new token is.
        service.onNewToken("tok-2")
        runQueuedWork(app, "fcm_registration")
        assertEquals("tok-2", server.heartbeats.getValue(101L)["fcm_token"])

        // Signed out, the next sign-in registers afresh; a session the server ended is not recorded.
        PushRegistrar.onSignedOut(app)
        // Sign-out forgets the registration record.
        assertFalse(Fcm.isRegistered(app, 101, "tok-2"))
        // With the server's tokens revoked, the next sign-in's registration fails, so nothing is
        // recorded as registered.
        server.revokeTokens()
        PushRegistrar.onSignedIn(app)
        runQueuedWork(app, "fcm_registration")
        assertFalse(Fcm.isRegistered(app, 101, "tok-2"))
        // The token stays, for the next sign-in's request.
        assertEquals("tok-2", PushRegistrar.tokenForLogin(app))
    }
}
