/*
 * Tests HistoryActivity, the list of call attempts stored on the device. It inserts PendingAttempt
 * rows directly through the DAO, opens the activity and reads each row's binding. rows() measures
 * and lays out the RecyclerView by hand so its child views exist to read. One test signs in and
 * uploads through WorkManager so that server verdicts reach the rows. The others set upload
 * results with the DAO's mark methods, or drop the table, to check the empty and error states.
 */
package com.obletor.callertracker.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.alarm.until
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.databinding.ActivityHistoryBinding
import com.obletor.callertracker.databinding.ItemAttemptBinding
import com.obletor.callertracker.sync.DeltaSync
import com.obletor.callertracker.sync.SyncScheduler
import com.obletor.callertracker.ui.login.LoginViewModel
import com.obletor.callertracker.util.TimeFmt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The call history over the outcomes saved on this device. */
@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    /**
     * There is no shared setup; only the first test signs in and syncs.
     */
    @get:Rule val rule = AppRule()
    private val db get() = AppDatabase.get(rule.app)
    private val now = System.currentTimeMillis()

    @Test
    fun listsTheSavedOutcomesNewestFirstWithTheirUploadState() {
        val server = rule.standIn()
        val login = LoginViewModel(rule.app)
        login.submit("vikram", "vikram@123")
        until("signed in") { login.state.value.signedIn }
        runBlocking { DeltaSync.pull(rule.app) }
        // Work enqueued by sign-in is cleared, so the upload released below is the one that
        // syncNow enqueues.
        WorkManager.getInstance(rule.app).apply { cancelAllWork(); pruneWork() }
        // Vikram's own lead, and one he can't see (no name on the device): his numbers are masked.
        save(attempt("a1", 1013, "+919845010013", now - 7_200_000, 95, "interested"))
        save(attempt("a2", 1001, "+919845010001", now - 3_600_000, 0, "not_reachable"))

        val history = open()
        // FLAG_SECURE must be set on the window, which keeps the history out of screenshots.
        assertTrue(history.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val b = binding(history)
        assertEquals("History", b.toolbar.title)
        until("rows") { rows(b).size == 2 }
        // Rows come newest first, so the attempt started later is on top.
        val (newest, older) = rows(b)
        assertEquals("XXXXXX0001", newest.attemptTitleText.text)
        // The duration shows as minutes and seconds: 95 seconds is 1:35 and 0 is 0:00.
        assertEquals("Not reachable · 0:00 · ${TimeFmt.humanShort(now - 3_600_000)}", newest.attemptDetailText.text)
        assertEquals("Waiting to upload", newest.attemptStatusText.text)
        assertEquals("Pooja Agarwal", older.attemptTitleText.text)
        assertEquals("Interested · 1:35 · ${TimeFmt.humanShort(now - 7_200_000)}", older.attemptDetailText.text)

        // The upload runs: the server takes his own lead's call and refuses the one he can't see.
        SyncScheduler.syncNow(rule.app)
        val driver = WorkManagerTestInitHelper.getTestDriver(rule.app)!!
        // Releases network constraints on each poll. It waits until the server has the first
        // attempt and no row still shows as waiting.
        until("uploaded") {
            WorkManager.getInstance(rule.app).getWorkInfosForUniqueWork(SyncScheduler.WORK_UPLOAD_NOW).get()
                .filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            server.attempts.any { it["uuid"] == "a1" } && rows(b).none { it.attemptStatusText.text == "Waiting to upload" }
        }
        // A rejected row shows the server's reason and, on a second line, the attempt's uuid.
        assertEquals(listOf("Rejected by the server: unknown_lead\na2", "Uploaded"), rows(b).map { it.attemptStatusText.text.toString() })
    }

    @Test
    fun statusLinesFollowWhatTheUploadRecorded() {
        save(attempt("s1", 1, "+919845010001", now - 4_000, 30, "callback"))
        save(attempt("f1", 1, "+919845010001", now - 3_000, 30, "callback"))
        save(attempt("r1", 1, "+919845010001", now - 2_000, 30, "callback"))
        save(attempt("b1", 1, "+919845010001", now - 1_000, 30, "callback_later"))
        // Sets each attempt's recorded upload outcome directly: synced, failed twice, rejected
        // with a message, and rejected with a blank message.
        runBlocking {
            db.attemptDao().markSynced(listOf("s1"))
            // Two failures give the count of tries shown in the row.
            repeat(2) { db.attemptDao().markFailed(listOf("f1"), "Server error (500)") }
            db.attemptDao().markRejected("r1", "Rejected by the server: invalid")
            db.attemptDao().markRejected("b1", "  ")
        }
        val b = binding(open())
        until("rows") { rows(b).size == 4 }
        // Rows are newest first, so the destructuring runs from the latest start time down.
        val (blank, rejected, failed, synced) = rows(b)
        // A code with no label shows as it is; a blank error is still waiting.
        assertTrue(blank.attemptDetailText.text.startsWith("callback_later · 0:30"))
        assertEquals("Waiting to upload", blank.attemptStatusText.text)
        assertEquals("Rejected by the server: invalid\nr1", rejected.attemptStatusText.text)
        assertEquals("Upload failed: Server error (500) (2 tries)\nf1", failed.attemptStatusText.text)
        assertEquals("Uploaded", synced.attemptStatusText.text)
    }

    @Test
    fun emptyAndFailedReadsSaySoWithoutFlashingTheSkeleton() {
        val empty = binding(open())
        until("empty") { empty.emptyGroup.visibility == View.VISIBLE }
        assertEquals("No calls yet", empty.emptyTitleText.text)
        // Advances the main looper five seconds to check that the skeleton stays hidden after any
        // delayed step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.GONE, empty.historySkeleton.visibility)

        // Dropping the attempts table makes the next read fail, so the second activity shows its
        // error text in the empty group.
        db.openHelper.writableDatabase.execSQL("DROP TABLE pending_attempts")
        val failed = binding(open())
        until("failed") { failed.emptyGroup.visibility == View.VISIBLE }
        assertEquals("Couldn't load your calls", failed.emptyTitleText.text)
        assertEquals(View.GONE, failed.historyRecycler.visibility)
    }

    /**
     * Builds an outgoing attempt from the given values; the last constructor argument is always
     * null here.
     */
    private fun attempt(uuid: String, leadId: Long, phone: String, startedAt: Long, durationSec: Int, disposition: String) =
        PendingAttempt(uuid, leadId, phone, startedAt, durationSec, "outgoing", disposition, null)

    private fun save(attempt: PendingAttempt) = runBlocking { db.attemptDao().insert(attempt) }

    private fun open(): HistoryActivity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()

    private fun binding(activity: HistoryActivity) =
        ActivityHistoryBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

    /** The rows on screen, laid out, top first. */
    private fun rows(b: ActivityHistoryBinding): List<ItemAttemptBinding> {
        val list: RecyclerView = b.historyRecycler
        // Forces measure and layout at a fixed 480 by 1600 pixels so the adapter's current items
        // are bound into child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        // Only laid-out children are read, so the result holds the rows that fit in that height,
        // top first.
        return (0 until list.childCount).map { ItemAttemptBinding.bind(list.getChildAt(it)) }
    }
}
