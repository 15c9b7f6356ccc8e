/*
 * Robolectric tests of the uncalled-leads nudge, a notification counting the leads that have not
 * been called yet. Restarting the app schedules the nudge as unique periodic work, and forcing its
 * period to pass makes the worker post the count. A second test drives the worker directly to
 * check the hours when it keeps quiet. clockAt fakes local time by replacing the default time
 * zone, and restoreZone puts the saved zone back after each test.
 */
package com.obletor.callertracker.notifications

import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.alarm.signInAsAsha
import com.obletor.callertracker.alarm.until
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.LeadEntity
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UncalledLeadsWorkerTest {
    @get:Rule val rule = AppRule()

    private val app get() = rule.app
    private val shade get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The zone in force when the test instance was created, put back after the test.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Puts the device's local time at [day], [hour] o'clock of this week (the worker reads local time). */
    private fun clockAt(day: Int, hour: Int) {
        // Only the day and hour change in the copy, so the offset between the two is what shifts
        // local time.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val wanted = (utc.clone() as Calendar).apply {
            set(Calendar.DAY_OF_WEEK, day)
            set(Calendar.HOUR_OF_DAY, hour)
        }
        // For example, at 09:30 UTC on a Wednesday, asking for Wednesday 12 gives a 3 h offset, so
        // local time becomes 12:30.
        TimeZone.setDefault(SimpleTimeZone((wanted.timeInMillis - utc.timeInMillis).toInt(), "test"))
    }

    private fun nudgeText() =
        shade.getNotification("uncalled-nudge", 6001)?.extras?.getString(Notification.EXTRA_TEXT)

    @Test
    fun theAppsStartSchedulesTheNudgeThatCountsTheLeadsNotYetCalled() {
        rule.standIn()
        signInAsAsha(app)
        clockAt(Calendar.WEDNESDAY, 12)
        // The app's start again, now that WorkManager is up as the device's startup provider has it.
        app.onCreate()
        val nudge = WorkManager.getInstance(app).getWorkInfosForUniqueWork("uncalled-leads-nudge").get().single()
        // setPeriodDelayMet makes the periodic work run now, without waiting for its interval.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(nudge.id)
        until("the nudge") { nudgeText() != null }
        // Suresh, Kiran, Deepa and Rahul have never been called.
        assertEquals("4 leads are waiting for a call.", nudgeText())
    }

    @Test
    fun theNudgeKeepsQuietOnSundaysAndOutsideTenToSeven() = runBlocking {
        // The session is saved directly, with no server, because the worker is built by hand
        // below.
        TokenStore.get(app).saveSession("token", 101, "Asha Rao", "asha")
        AppDatabase.get(app).leadDao().upsertAll(listOf(LeadEntity(1005, "Suresh Nair", "+919845010005", "Home Loan", 0)))
        // The worker is built by hand and doWork is called directly, so the clock can be changed
        // between runs.
        val worker = TestListenableWorkerBuilder<UncalledLeadsWorker>(app).build()
        // Sunday noon, Monday 9 and Saturday 19 are all quiet, so 19 counts as outside the hours.
        for ((day, hour) in listOf(Calendar.SUNDAY to 12, Calendar.MONDAY to 9, Calendar.SATURDAY to 19)) {
            clockAt(day, hour)
            worker.doWork()
        }
        assertEquals(0, shade.size())
        // Saturday 18 falls inside the hours, and the single lead gives the singular text.
        clockAt(Calendar.SATURDAY, 18)
        worker.doWork()
        assertEquals("1 lead is waiting for a call.", nudgeText())
    }
}
