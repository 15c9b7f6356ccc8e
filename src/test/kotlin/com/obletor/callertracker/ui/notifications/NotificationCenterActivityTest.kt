/*
 * Drives `NotificationCenterActivity` under Robolectric. `openCentre` builds the screen and waits
 * until its adapter holds the expected number of rows with at least one drawn. The first test
 * signs in against a local server, adds a locally made follow-up reminder, and checks order,
 * unread dots and mark-all-read through to the upload of reads. The second fills the database with
 * more notices than the centre lists, then taps a notice whose lead is on the device and one whose
 * lead is not.
 */
package com.obletor.callertracker.ui.notifications

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.R
import com.obletor.callertracker.alarm.runQueuedWork
import com.obletor.callertracker.alarm.signInAsAsha
import com.obletor.callertracker.alarm.until
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.NotificationEntity
import com.obletor.callertracker.notifications.NotificationCenter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotificationCenterActivityTest {
    @get:Rule val rule = AppRule()

    private val app get() = rule.app
    private val notices get() = AppDatabase.get(app).notificationDao()
    /**
     * Taken once, so every `createdAt` offset below counts from the same instant.
     */
    private val now = System.currentTimeMillis()

    /** Opens the centre and waits until it lists [count] rows. */
    private fun openCentre(count: Int): Pair<NotificationCenterActivity, RecyclerView> {
        val screen = Robolectric.buildActivity(NotificationCenterActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.notificationsRecycler)!!
        // Also waits for a drawn child, since `row()` needs bound view holders.
        until("$count rows") { list.adapter!!.itemCount == count && list.childCount > 0 }
        return screen to list
    }

    /**
     * The list the adapter was given, independent of which rows are drawn.
     */
    private fun RecyclerView.rows() = (adapter as NotificationAdapter).currentList

    /**
     * Works only for a position that is bound on screen; `!!` fails otherwise.
     */
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    @Test
    fun theCentreListsTheNoticesUnreadMarkedAndMarkingAllReadUploadsTheReads() = runBlocking {
        val server = rule.standIn()
        signInAsAsha(app)
        val lead = AppDatabase.get(app).leadDao().getById(1003)
        // A reminder made on the device, with no server uuid behind it.
        NotificationCenter.recordFollowupDue(app, FollowupEntity(id = "f-local", leadId = 1003, dueAt = now), lead)

        // Four rows: the local reminder plus the notices the sync brought.
        val (screen, list) = openCentre(4)
        assertEquals(
            listOf("Arjun Mehta", "New home-loan rates", "New lead: Suresh Nair", "Follow-up due: Ravi Kumar"),
            list.rows().map { it.title },
        )
        val dots = (0 until 4).map { list.row(it).findViewById<View>(R.id.notificationUnreadDot)!!.visibility }
        // The third row was already read; `INVISIBLE` hides its dot but keeps the row's layout.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), dots)

        shadowOf(screen).clickMenuItem(R.id.action_mark_all_read)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("every row read") { list.rows().all { it.readAt != null } }

        // The local reminder's row is never uploadable; the server's own reads still go up.
        runQueuedWork(app, "notification_reads")
        // Server-side view of the signed-in user's notices, uuid to `read_at`.
        val read = server.notifications.filter { it["user_id"] == 101L }.associate { it["uuid"] to it["read_at"] }
        assertNotNull(read["d0000000-0000-4000-8000-000000000001"])
        assertNotNull(read["d0000000-0000-4000-8000-000000000002"])
    }

    @Test
    fun theCentreKeepsTheNewest200AndATapOpensTheLeadOnlyIfStillOnTheDevice() = runBlocking {
        // Lead 1005 is stored locally; lead 4242 is not, so the second notice can't open a lead.
        AppDatabase.get(app).leadDao().upsertAll(listOf(LeadEntity(1005, "Suresh Nair", "+919845010005", "Home Loan", now)))
        // 200 old notices created 1 to 200 ms before now, plus two at now: 202 in all.
        notices.upsertAll(
            (1..200).map { NotificationEntity(id = "old-$it", type = "system", title = "Old $it", createdAt = now - it) } +
                NotificationEntity(id = "here", type = "lead_assigned", title = "New lead", leadId = 1005, createdAt = now) +
                NotificationEntity(id = "gone", type = "lead_assigned", title = "Reassigned lead", leadId = 4242, createdAt = now),
        )
        val (screen, list) = openCentre(200)
        // With 200 kept, the two oldest ("Old 199", "Old 200") are dropped, so "Old 198" is last.
        assertEquals("Old 198", list.rows().last().title)

        list.row(list.rows().indexOfFirst { it.id == "here" }).performClick()
        until("the lead opened") { shadowOf(screen).peekNextStartedActivity() != null }
        // The tap opens the lead screen with `lead_id` 1005 and marks the notice read.
        assertEquals(1005L, shadowOf(screen).nextStartedActivity.getLongExtra("lead_id", 0))
        assertNotNull(notices.getById("here")!!.readAt)

        list.row(list.rows().indexOfFirst { it.id == "gone" }).performClick()
        until("the notice") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.notifications_lead_unavailable) }
        // With the lead gone, a toast appears, no screen is started, and the notice is still
        // marked read.
        assertNull(shadowOf(screen).nextStartedActivity)
        assertNotNull(notices.getById("gone")!!.readAt)
    }
}
