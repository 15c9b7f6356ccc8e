/*
 * Drives LeadsActivity with its real view model under Robolectric on a 3000dp-tall screen, against
 * the server that rule.standIn() starts. The tests cover the rows, the empty states,
 * pull-to-refresh, pending uploads, sign-out, session expiry, the monitor strip and terminology
 * redraws. Most tests run in the same order: standIn, then signIn (which waits for both the
 * session and the terminology pack), then an optional sync that fills Room through DeltaSync, then
 * launch. Work finishes off the main thread, so waitFor pumps the main looper under a ten-second
 * deadline, and the row, snackText and loginIntent helpers are built on it. Every screen launched
 * is kept so that close can tear it down.
 */
package com.obletor.callertracker.ui

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkManager
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.R
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.data.terminology.Terminology
import com.obletor.callertracker.databinding.ItemLeadBinding
import com.obletor.callertracker.sync.DeltaSync
import com.obletor.callertracker.sync.SyncScheduler
import com.obletor.callertracker.ui.login.LoginViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The lead list through the real activity and view model, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class LeadsActivityTest {
    @get:Rule val rule = AppRule()

    private val app get() = rule.app
    /**
     * Looked up again on each access through AppDatabase.get, so every test reads the database of
     * the app that the current rule holds.
     */
    private val db get() = AppDatabase.get(app)
    /**
     * Filled only by launch; close walks every controller in it after each test.
     */
    private val screens = mutableListOf<ActivityController<LeadsActivity>>()

    /** Closes the screens, so that a snackbar still up is let go of (its manager outlives the test). */
    @After
    fun close() {
        // Takes each screen down in lifecycle order, so its observers and the snackbar's callbacks
        // are released before the next test.
        screens.forEach { it.pause().stop().destroy() }
        // Runs the tasks that the teardown posted, so none of them leaks into the next test's
        // looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Signs in through a fresh LoginViewModel with the password built from the user name (for
     * "asha" this gives "asha@123"), which both test users accept.
     */
    private fun signIn(user: String) {
        val vm = LoginViewModel(app)
        vm.submit(user, "$user@123")
        // The sign-in's config brings the pack, whose words then apply.
        waitFor { vm.state.value.signedIn && Terminology.enabled }
    }

    /**
     * Blocks the test thread until the pull returns, so Room already holds the leads when launch
     * is called afterwards.
     */
    private fun sync() = runBlocking { DeltaSync.pull(app) }

    /**
     * setup() drives the activity through create, start and resume and makes it visible; the
     * controller is recorded for close.
     */
    private fun launch(): LeadsActivity =
        Robolectric.buildActivity(LeadsActivity::class.java).setup().also { screens += it }.get()

    /**
     * Each round advances the main looper's clock by 20 ms, then checks, then sleeps 10 ms of real
     * time so background threads can move. The check runs before the deadline test, so a condition
     * that becomes true in the last round still passes.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Frames (layout) run on the main looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (check()) return
            // The deadline is wall-clock time, not looper time; when it passes, check throws
            // IllegalStateException("timed out").
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * findViewHolderForItemId finds only rows that are bound and laid out, and only by stable id,
     * so this waits for the row to appear. It then wraps the row's itemView in a new binding.
     */
    private fun LeadsActivity.row(id: Long): ItemLeadBinding {
        waitFor { binding.leadsRecycler.findViewHolderForItemId(id) != null }
        return ItemLeadBinding.bind(binding.leadsRecycler.findViewHolderForItemId(id)!!.itemView)
    }

    /** What a pull on the list does (the drag itself is the widget's). */
    private fun LeadsActivity.pull() =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(binding.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /**
     * Reads the text of the Material snackbar in the window's view tree, or null when no snackbar
     * is showing.
     */
    private fun LeadsActivity.snackText(): String? =
        window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * Waits for the screen to finish and then pops the next started intent, so each call consumes
     * that intent; it also asserts that the intent targets LoginActivity.
     */
    private fun LeadsActivity.loginIntent(): Intent {
        waitFor { isFinishing }
        return shadowOf(this).nextStartedActivity.also { assertEquals(LoginActivity::class.java.name, it.component?.className) }
    }

    /**
     * For asha, lead 1002 has no final status and shows the SLA signal, 1003 carries "Warm" as its
     * final status, and 1004 has no signal; all 12 synced leads reach the adapter.
     */
    @Test
    fun listShowsTheCallersSyncedLeadsAsTheirDataSays() {
        rule.standIn()
        signIn("asha")
        sync()
        val screen = launch()

        val meena = screen.row(1002)
        assertEquals("Meena Iyer", meena.leadNameText.text)
        assertEquals("919845010002", meena.leadPhoneText.text)
        assertEquals("Home Loan", meena.leadCampaignText.text)
        assertEquals("SLA breached", meena.signalText.text)
        assertFalse(meena.finalStatusChip.isVisible)
        assertEquals("Final: Warm", screen.row(1003).finalStatusChip.text)
        assertFalse(screen.row(1004).signalPill.isVisible)
        assertEquals(12, screen.adapter.itemCount)
    }

    /** A masked caller sees the masked number; a nameless lead is titled by it, with "No name" beneath. */
    @Test
    fun maskedPolicyAndNamelessLeads() {
        // The lead's name is cleared on the server before vikram's first sync. Vikram's policy
        // shows masked numbers, and only 3 leads are his.
        rule.standIn().updateLead(1012, mapOf("name" to null))
        signIn("vikram")
        sync()
        val screen = launch()

        assertEquals("Pooja Agarwal", screen.row(1013).leadNameText.text)
        assertEquals("+91 98xxxxx013", screen.row(1013).leadPhoneText.text)
        // With no name, the masked number moves into the title slot and the phone slot reads "No
        // name".
        assertEquals("+91 98xxxxx012", screen.row(1012).leadNameText.text)
        assertEquals("No name", screen.row(1012).leadPhoneText.text)
        assertEquals(3, screen.adapter.itemCount)
    }

    /** The row calls the lead when a dialer and CALL_PHONE are there; without the permission, onboarding opens. */
    @Test
    fun tappingALeadCallsIt() {
        // Registers a dialer for an ACTION_CALL tel: intent, so the screen finds a handler for
        // calls.
        val dialer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dial" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", "0000000000", null)), dialer)
        rule.standIn()
        signIn("asha")
        sync()
        val screen = launch()
        val ravi = screen.row(1001)
        // The button is enabled because a dialer exists, even though CALL_PHONE has not been
        // granted yet.
        assertTrue(ravi.callButton.isEnabled)

        // Without CALL_PHONE, the tap opens onboarding instead of dialling.
        ravi.callButton.performClick()
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(PermissionOnboardingActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)

        // Once the permission is granted, tapping the row itself dials. The dialled number carries
        // a leading "+", while row texts such as lead 1002's show the digits without it.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        ravi.leadRow.performClick()
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        val call = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("+919845010001", call.data?.schemeSpecificPart)
    }

    /**
     * No sync runs before launch, so the list starts empty; the pull alone brings all 12 leads
     * into Room.
     */
    @Test
    fun pullToRefreshFetchesTheLeadsIntoRoom() {
        rule.standIn()
        signIn("asha")
        val screen = launch()
        waitFor { screen.binding.emptyGroup.isVisible }

        screen.pull()
        waitFor { screen.snackText() == "Customers updated" }
        assertEquals(12, runBlocking { db.leadDao().allIds().size })
        assertEquals("Ravi Kumar", screen.row(1001).leadNameText.text)
        // The spinner must be off again once the refresh has finished.
        assertFalse(screen.binding.swipeRefresh.isRefreshing)
    }

    /** A refresh replaces only the server's fields; a failed one says why. */
    @Test
    fun refreshKeepsTheSyncedFieldsAndReportsAFailure() {
        val server = rule.standIn()
        signIn("asha")
        sync()
        // Only the name changes on the server after the first sync. The pull must update that name
        // and leave heat and phoneMasked as the first sync stored them.
        server.updateLead(1001, mapOf("name" to "Ravi K"))
        val screen = launch()

        screen.pull()
        waitFor { screen.row(1001).leadNameText.text == "Ravi K" }
        val ravi = runBlocking { db.leadDao().getByIds(listOf(1001)) }.single()
        assertEquals("warm", ravi.heat)
        assertEquals("+91 98xxxxx001", ravi.phoneMasked)

        // With the server stopped, the next pull fails and the snackbar shows the network error
        // string.
        server.stop()
        screen.pull()
        waitFor { screen.snackText() == app.getString(R.string.error_network) }
    }

    @Test
    fun neverFetchedAndEmptyStates() {
        // The server has no leads, so the screen shows the never-fetched wording first.
        rule.standIn().leads.clear()
        signIn("asha")
        val screen = launch()
        waitFor { screen.binding.emptyGroup.isVisible }
        assertFalse(screen.binding.leadsSkeleton.isVisible)
        assertEquals("No customers yet", screen.binding.emptyText.text)
        assertEquals("Pull down to fetch your list.", screen.binding.emptyHintText.text)

        // The empty state's button fetches once. Because the answer is still empty, the wording
        // changes to the fetched-but-empty text and the recycler stays hidden.
        screen.binding.emptyActionButton.performClick()
        waitFor { screen.binding.emptyText.text == "No customers to show" }
        assertEquals("Pull down to check for new ones.", screen.binding.emptyHintText.text)
        assertFalse(screen.binding.leadsRecycler.isVisible)
    }

    @Test
    fun pendingUploadsWithSyncNow() {
        rule.standIn()
        signIn("asha")
        val screen = launch()
        // With nothing queued, Sync now only reports that fact, and the status row stays hidden.
        shadowOf(screen).clickMenuItem(R.id.action_sync_now)
        waitFor { screen.snackText() == "Nothing waiting to upload" }
        assertFalse(screen.binding.syncStatusRow.isVisible)

        runBlocking {
            // Inserting straight into Room is enough to show the status row, because the screen
            // reacts to the stored count.
            db.attemptDao().insert(PendingAttempt("u1", 1001, "+919845010001", System.currentTimeMillis(), 40, "outgoing", "interested", null))
        }
        waitFor { screen.binding.syncStatusRow.isVisible }
        assertEquals("1", screen.binding.pendingBadge.text)
        // Counts the work entries under the unique upload-now name. The count is taken before the
        // click, so the check holds whatever earlier steps enqueued.
        val uploads = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncScheduler.WORK_UPLOAD_NOW).get().size }
        val before = uploads()
        screen.binding.syncStatusRow.performClick()
        waitFor { screen.snackText() == "Uploading 1 call…" }
        assertEquals(before + 1, uploads())
    }

    /** The confirmation warns about the unsent call; signing out empties the database and returns to sign-in. */
    @Test
    fun signOutWarnsAboutUnsentCallsAndReturnsToSignInWithAnEmptyDatabase() {
        rule.standIn()
        signIn("asha")
        sync()
        // One unsent attempt makes the confirmation use the singular wording.
        runBlocking {
            db.attemptDao().insert(PendingAttempt("u1", 1001, "+919845010001", System.currentTimeMillis(), 40, "outgoing", "interested", null))
        }
        val screen = launch()
        waitFor { screen.binding.syncStatusRow.isVisible }

        shadowOf(screen).clickMenuItem(R.id.action_logout)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            "1 call has not been uploaded yet. Signing out now deletes it.",
            dialog.findViewById<TextView>(android.R.id.message)!!.text,
        )
        // Confirming clears the session and the database, then finishes into sign-in with the
        // signed-out message.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        assertEquals(R.string.leads_msg_signed_out, screen.loginIntent().getIntExtra(LoginActivity.EXTRA_MESSAGE_RES, 0))
        assertFalse(TokenStore.get(app).isLoggedIn)
        // The sum is 0 only if both the lead table and the unsynced attempts are empty.
        assertEquals(0, runBlocking { db.leadDao().allIds().size + db.attemptDao().unsyncedCount() })
    }

    /** A refresh with a revoked token, and a 401 met elsewhere (a sync) while the list is open, end at sign-in. */
    @Test
    fun refreshWithARevokedTokenReturnsToSignIn() {
        val server = rule.standIn()
        signIn("asha")
        val screen = launch()
        // Revoking after launch means the list's own refresh meets the 401.
        server.revokeTokens()

        screen.pull()
        assertEquals(R.string.error_session_expired, screen.loginIntent().getIntExtra(LoginActivity.EXTRA_MESSAGE_RES, 0))

        // The second round signs in again. This time the 401 comes from a sync started by the
        // test, not by the screen, and the open screen must still finish into sign-in.
        signIn("asha")
        val again = launch()
        server.revokeTokens()
        sync()
        assertEquals(R.string.error_session_expired, again.loginIntent().getIntExtra(LoginActivity.EXTRA_MESSAGE_RES, 0))
    }

    @Test
    fun monitorStripOffersSetUpWhenPermissionsAreMissing() {
        // No sign-in and no granted permissions, so the strip reports tracking as off and offers
        // the button.
        val screen = launch()
        waitFor { screen.binding.monitorStatusText.text.isNotEmpty() }
        assertEquals("Call tracking is off", screen.binding.monitorStatusText.text)
        assertTrue(screen.binding.restartMonitorButton.isVisible)

        // The button leads to onboarding.
        screen.binding.restartMonitorButton.performClick()
        assertEquals(PermissionOnboardingActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }

    /** The stored pack's words reach rows already on screen. */
    @Test
    fun terminologyChangeRedrawsTheRows() {
        rule.standIn()
        signIn("asha")
        sync()
        waitFor { Terminology.enabled }
        val packs = db.packDao()
        // Keeps the stored pack so it can be put back later. get()!! relies on the earlier wait,
        // which proved that a pack is present.
        val pack = runBlocking { packs.get()!!.also { packs.deleteAll() } }
        // With the pack gone, the rows are built from the default wording ("campaign").
        waitFor { !Terminology.enabled }
        val screen = launch()
        assertTrue(screen.row(1001).leadRow.contentDescription.contains("campaign Home Loan"))

        // Restoring the pack must relabel the row that is already bound ("Product") without a
        // relaunch.
        runBlocking { packs.upsert(pack) }
        waitFor { screen.row(1001).leadRow.contentDescription.contains("Product Home Loan") }
    }
}
