/*
 * Drives the outcome form, DispositionActivity, end to end under Robolectric, on data brought in
 * by a real sign-in and a DeltaSync pull from the server returned by rule.standIn(). Each test
 * builds an intent with call() or CrashRecovery and opens it through open(), which waits until the
 * outcome chips exist. The test then acts through the Form wrapper's view binding. Saves are
 * checked in the Room database (attempts, follow-ups, pending calls and leads), in armed
 * AlarmManager alarms, and in what the server received once sync() releases the WorkManager upload
 * job. Setup cancels and prunes earlier work, so any upload job that sync() finds was enqueued
 * after sign-in.
 */
package com.obletor.callertracker.ui

import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.alarm.FollowupAlarms
import com.obletor.callertracker.alarm.until
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.PendingCall
import com.obletor.callertracker.data.sync.PackStore
import com.obletor.callertracker.databinding.ActivityDispositionBinding
import com.obletor.callertracker.databinding.ItemTypedFieldChoiceBinding
import com.obletor.callertracker.databinding.SheetPostSaveBinding
import com.obletor.callertracker.databinding.SheetQuickActionsBinding
import com.obletor.callertracker.stubs.StandInServer
import com.obletor.callertracker.sync.CrashRecovery
import com.obletor.callertracker.sync.DeltaSync
import com.obletor.callertracker.sync.SyncScheduler
import com.obletor.callertracker.ui.today.TodayConfig
import com.obletor.callertracker.ui.login.LoginViewModel
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The outcome form as the app opens it, on the data sign-in and sync bring from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DispositionActivityTest {
    /**
     * AppRule supplies rule.app, the application under test, and standIn(), which setup uses to
     * get the server the app talks to.
     */
    @get:Rule val rule = AppRule()
    /**
     * lateinit because the server exists only once signInAndSync has run; tests read its received
     * attempts, followups and activities.
     */
    private lateinit var server: StandInServer
    /**
     * A getter rather than a stored value, so every access asks AppDatabase.get for the database
     * of rule.app.
     */
    private val db get() = AppDatabase.get(rule.app)
    /**
     * Captured once per test instance; start times are set relative to it, e.g. now - 200_000 is
     * 200 seconds earlier.
     */
    private val now = System.currentTimeMillis()

    /**
     * Runs before every test: it signs in, waits for the state to report signedIn, then pulls, so
     * the form has leads, outcomes and templates on the device.
     */
    @Before
    fun signInAndSync() {
        server = rule.standIn()
        val login = LoginViewModel(rule.app)
        login.submit("asha", "asha@123")
        until("signed in") { login.state.value.signedIn }
        // DeltaSync.pull is suspending, so runBlocking holds setup until the pull has finished.
        runBlocking { DeltaSync.pull(rule.app) }
        // What sign-in asked of WorkManager is dropped, so each sync seen below is the form's.
        WorkManager.getInstance(rule.app).apply { cancelAllWork(); pruneWork() }
    }

    @Test
    fun twoSavedOutcomesGoThroughTheOutboxToTheStandIn() {
        // A pending call row ties the form to an unresolved call; its id goes into the intent, and
        // the test later checks that the save marked it resolved.
        val pending = runBlocking { db.pendingCallDao().insert(PendingCall(leadId = 1001, phone = "+919845010001", startedAt = now - 200_000)) }
        val first = open(call(1001, 95, pending, now - 200_000))
        first.pick("interested")
        first.b.root.chip("Home loan").performClick()
        // Tapping the date field opens a date picker dialog, which confirmDate accepts with its
        // default date.
        first.b.typedFieldsContainer.field("Branch visit").editText!!.performClick()
        confirmDate(first)
        first.b.followupQuickPickGroup.chip("In 1 hour").performClick()
        // Templates load asynchronously after an outcome is picked, so the test waits for at least
        // one chip before tapping.
        until("templates") { first.b.templateGroup.childCount > 0 }
        first.b.templateGroup.chip("Send details").performClick()
        first.b.finalStatusContainer.chip("Hot").performClick()
        first.save()

        // single() fails the test unless the save wrote exactly one unsynced attempt.
        val attempt = runBlocking { db.attemptDao().getUnsyncedBatch(10) }.single()
        assertEquals("interested", attempt.disposition)
        assertEquals("Interested; sending the rate sheet on WhatsApp.", attempt.notes)
        // The typed fields travel as a JSON string; both the picked product and the final status
        // are expected inside it.
        assertTrue(attempt.typedFieldsJson!!.contains("\"product\":\"Home loan\"") && attempt.typedFieldsJson!!.contains("\"final_status\":\"Hot\""))
        // The filter plus single() requires exactly one pending follow-up among the unsynced ones.
        val followup = runBlocking { db.followupDao().getUnsyncedBatch(10) }.single { it.status == "pending" }
        assertEquals(attempt.uuid, followup.attemptId)
        assertEquals(attempt.followupAt, followup.dueAt)
        // "In 1 hour", moved into the calendar's working hours when it falls outside them.
        assertTrue(followup.dueAt >= now + 3_600_000 && runBlocking { PackStore.calendar(rule.app) }.isWithinShift(followup.dueAt))
        assertEquals("Hot", runBlocking { db.leadDao().getById(1001) }!!.finalStatus)
        // The pending call created at the top must now be marked resolved by the save.
        assertTrue(runBlocking { db.pendingCallDao().getById(pending) }!!.resolved)
        // The save is expected to arm a reminder alarm for this follow-up; followupAlarms reads
        // the id back out of each scheduled PendingIntent.
        assertTrue(followup.id in followupAlarms())
        // Done on the post-save sheet finishes the activity; until polls because finishing may not
        // have happened when the click returns.
        first.postSave().buttonDone.performClick()
        until("first form closed") { first.activity.isFinishing }

        // Not answered: the form suggests "not reachable"; its reason "No answer" is picked.
        val second = open(call(1004, 0))
        second.b.suggestionText.performClick()
        second.b.reasonGroup.chip("No answer").performClick()
        second.save()
        // uuids keeps the batch's order; the lookup below expects its second entry to be the
        // unanswered call's attempt.
        val uuids = runBlocking { db.attemptDao().getUnsyncedBatch(10) }.map { it.uuid }
        assertEquals(2, uuids.size)

        // sync() releases the queued upload and polls until the server holds both uuids.
        sync { server.attempts.map { it["uuid"] }.containsAll(uuids) }
        val sent = server.attempts.first { it["uuid"] == uuids[1] }
        // The server receives the outcome and the reason as codes, not as the labels shown on the
        // chips.
        assertEquals("not_reachable", sent["disposition"])
        assertEquals("no_answer", sent["reason"])
        assertEquals("outgoing", sent["direction"])
        // The follow-up is sent with the first attempt's uuid as attempt_uuid, which links it to
        // that call.
        assertTrue(server.followups.any { it["attempt_uuid"] == attempt.uuid })
    }

    @Test
    fun aFollowupSavedAndSyncedStandsOnceAsTheServersCopy() {
        // dueOn counts follow-ups due on the local calendar day that contains a given time, by
        // reading the first value of the DAO's flow.
        val dueOn = { due: Long ->
            val day = TodayConfig.calendarDay(due, ZoneId.systemDefault())
            runBlocking { db.followupDao().observeDueTodayCount(day.startMillis, day.endMillis).first() }
        }
        val form = open(call(1005, 80))
        form.pick("callback")
        form.b.followupQuickPickGroup.chip("In 1 hour").performClick()
        until("templates") { form.b.templateGroup.childCount > 0 }
        form.b.templateGroup.chip("Evening call").performClick()
        form.save()
        // dueAt comes from the local row before upload, so counted is today's count while only the
        // local copy exists.
        val due = runBlocking { db.followupDao().getUnsyncedBatch(10) }.single { it.leadId == 1005L }.dueAt
        val counted = dueOn(due)

        sync { server.followups.any { it["lead_id"] == 1005L } }
        // Pulling after the upload brings the server's copy back down. The wait below expects the
        // local row and the server's copy to end as one pending row carrying the server id.
        runBlocking { DeltaSync.pull(rule.app) }
        val serversCopy = server.followups.single { it["lead_id"] == 1005L }["id"]
        until("one pending follow-up, the server's") {
            // The list for lead 1005 must be exactly one entry whose serverId equals the id the
            // server assigned.
            runBlocking { db.followupDao().pendingForReschedule(0L) }.filter { it.leadId == 1005L }.map { it.serverId } == listOf(serversCopy)
        }
        // Today's due count counts it once, as before the sync.
        assertEquals(counted, dueOn(due))
    }

    @Test
    fun missingAnswersStopTheSaveWithTheirErrors() {
        // A connected 95-second call on lead 1001, with no outcome picked yet.
        val form = open(call(1001, 95))
        // Saving with no outcome must show the outcome error and write nothing.
        form.b.saveButton.performClick()
        assertTrue(form.b.dispositionErrorText.isShown)

        form.pick("interested")
        form.b.saveButton.performClick()
        // After interested is picked, one save attempt reports every missing answer at once: the
        // remark, the follow-up and each required typed field.
        assertEquals("This outcome needs a remark of at least 10 characters.", form.b.notesLayout.error)
        assertEquals("Pick a follow-up time for this outcome.", form.b.followupErrorText.text)
        // The product field has no hint to search by, so its row is found as the container child
        // holding the Top-up chip and is bound with the choice-item binding.
        val product = ItemTypedFieldChoiceBinding.bind(form.b.typedFieldsContainer.children.first { it.all().any { v -> v is Chip && v.text == "Top-up" } })
        assertEquals("Required", product.typedFieldError.text)
        assertEquals("Required", form.b.typedFieldsContainer.field("Branch visit").error)

        form.pick("converted")
        // A value with two decimal points is expected to fail number validation.
        form.b.typedFieldsContainer.field("Loan amount (₹)").editText!!.setText("12.5.1")
        form.b.saveButton.performClick()
        assertEquals("Enter a number", form.b.typedFieldsContainer.field("Loan amount (₹)").error)
        // None of the refused saves may have written an attempt.
        assertEquals(0, runBlocking { db.attemptDao().unsyncedCount() })
    }

    @Test
    fun eachOutcomeOffersItsReasonsTemplatesAndFields() {
        // The lead's final status stands checked before an outcome is picked.
        assertTrue(open(call(1003, 60)).b.finalStatusContainer.chip("Warm").isChecked)
        val form = open(call(1001, 95))
        // A borrowed reason files the call under its own outcome.
        form.pick("callback")
        // The bracketed suffix names the outcome the reason belongs to; the assertion reads that
        // outcome's chip by its tag.
        form.b.reasonGroup.chip("Finds the rate too high (Not interested)").performClick()
        assertTrue(form.b.dispositionGroup.findViewWithTag<Chip>("not_interested")!!.isChecked)

        form.pick("not_reachable")
        // The expected list is exact and ordered, so the wait holds until only these two templates
        // are shown, in this order.
        until("templates for the outcome and the campaign") {
            form.b.templateGroup.children.map { (it as Chip).text.toString() }.toList() == listOf("No answer", "Rate sheet")
        }
        // The product chips shown for interested must be gone for not reachable.
        assertFalse(form.b.typedFieldsContainer.all().any { it is Chip && it.text == "Home loan" })

        // The state follows the city typed in.
        form.b.typedFieldsContainer.field("City").editText!!.setText("Sitapur (U.P.)")
        assertEquals("Uttar Pradesh", form.b.typedFieldsContainer.field("State").editText!!.text.toString())
    }

    @Test
    fun theLastConnectedOutcomeIsSuggestedNextTime() {
        // Saves not interested on a 60-second call, which makes it the remembered connected
        // outcome.
        open(call(1005, 60)).apply { pick("not_interested"); save(); postSave().buttonDone.performClick() }
        // A connected call that ended not reachable is not remembered.
        open(call(1008, 30)).apply {
            assertEquals("Suggested: Not interested, like your last connected call. Tap to use.", b.suggestionText.text)
            pick("not_reachable"); save(); postSave().buttonDone.performClick()
        }
        // The third call still gets the not-interested suggestion, which shows that the
        // not-reachable save did not replace it.
        val next = open(call(1009, 20))
        next.b.suggestionText.performClick()
        assertTrue(next.b.dispositionGroup.findViewWithTag<Chip>("not_interested")!!.isChecked)
    }

    @Test
    fun postSaveSheetOpensQuickActionsWhoseWhatsAppMessageIsLoggedAndSynced() {
        // Registers an SMS handler, so WhatsApp is the only app missing at first.
        smsApp()
        val (form, sheet) = quickActionsAfterSave()
        assertFalse(sheet.buttonWhatsapp.isEnabled)
        assertEquals("WhatsApp is not installed.", sheet.textWhatsappUnavailable.text)
        // The test installs the WhatsApp package, then cycles the activity through pause and
        // resume. The sheet is expected to check the apps again and enable the button.
        shadowOf(rule.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        form.controller.pause().resume()
        assertTrue(sheet.buttonWhatsapp.isEnabled && sheet.buttonSms.isEnabled)

        // The picked template fills the message. The wa.me link carries the lead's number without
        // the plus sign and the template text URL-encoded.
        sheet.chipsTemplates.chip("Rate sheet").performClick()
        sheet.buttonWhatsapp.performClick()
        val sent = shadowOf(form.activity).nextStartedActivity
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("https://wa.me/919845010001?text=Hi%20Ravi%2C%20here%20is%20the%20Home%20Loan%20rate%20sheet%20we%20spoke%20about.", sent.dataString)
        // Sending through WhatsApp closes the form. The message is logged as an activity, and sync
        // then uploads it with channel whatsapp.
        until("form closed") { form.activity.isFinishing }
        sync { server.activities.values.any { it["channel"] == "whatsapp" && it["lead_id"] == 1001L } }
    }

    @Test
    fun quickActionButtonsFollowTheAppsAndTheSmsCarriesTheTemplate() {
        // Here WhatsApp is installed but no SMS handler exists, the reverse of the previous test.
        shadowOf(rule.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        val (form, sheet) = quickActionsAfterSave()
        assertTrue(sheet.buttonWhatsapp.isEnabled)
        assertFalse(sheet.buttonSms.isEnabled)
        // The same unavailable text view carries the SMS message in this case.
        assertEquals("No SMS app is available.", sheet.textWhatsappUnavailable.text)

        // The test swaps which app is present and resumes again, which flips both buttons.
        shadowOf(rule.app.packageManager).deletePackage("com.whatsapp")
        smsApp()
        form.controller.pause().resume()
        assertFalse(sheet.buttonWhatsapp.isEnabled)
        sheet.chipsTemplates.chip("Rate sheet").performClick()
        sheet.buttonSms.performClick()
        val sent = shadowOf(form.activity).nextStartedActivity
        // The SMS goes out as ACTION_SENDTO with an smsto: URI, and the template text travels in
        // the sms_body extra.
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals("smsto:919845010001", sent.dataString)
        assertEquals("Hi Ravi, here is the Home Loan rate sheet we spoke about.", sent.getStringExtra("sms_body"))
    }

    @Test
    fun discardResolvesTheRecoveredCall() {
        // A pending call started ten minutes (600_000 ms) ago, inserted so that the recovery
        // intent can carry its id.
        val call = PendingCall(leadId = 1001, phone = "+919845010001", startedAt = now - 600_000)
        val id = runBlocking { db.pendingCallDao().insert(call) }
        // CrashRecovery builds the intent for the call, recovered with a 40-second duration, which
        // the form shows as 00:40.
        val form = open(CrashRecovery.intentFor(rule.app, CrashRecovery.Recovered(call.copy(id = id), 40, "outgoing")))
        assertEquals("00:40", form.b.durationValueText.text)
        // Cancel asks for confirmation in an AlertDialog, and its positive button discards.
        form.b.cancelButton.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("discarded") { form.activity.isFinishing }
        // Discarding resolves the pending call without writing any attempt.
        assertTrue(runBlocking { db.pendingCallDao().getById(id) }!!.resolved)
        assertEquals(0, runBlocking { db.attemptDao().unsyncedCount() })
    }

    @Test
    fun anAlreadyHandledCallIsNotSavedTwice() {
        // A pending call already marked resolved: saving against it must not write an attempt.
        val resolved = runBlocking {
            db.pendingCallDao().insert(PendingCall(leadId = 1001, phone = "+919845010001", startedAt = now, resolved = true))
        }
        open(call(1001, 30, resolved, now)).apply {
            pick("not_reachable"); b.saveButton.performClick()
            until("closed") { activity.isFinishing }
        }
        // The form closes with a toast instead of saving.
        assertEquals("This call was already saved.", ShadowToast.getTextOfLatestToast())

        // With no pending call id, the same intent (same lead, start time and duration) is opened
        // twice. The second save is refused the same way, which leaves one attempt.
        val same = call(1004, 30, 0, now - 50_000)
        open(same).apply { pick("not_reachable"); save(); postSave().buttonDone.performClick() }
        open(same).apply {
            pick("not_reachable"); b.saveButton.performClick()
            until("closed") { activity.isFinishing }
        }
        assertEquals("This call was already saved.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, runBlocking { db.attemptDao().unsyncedCount() })
    }

    @Test
    fun aSaveRestoredAfterProcessDeathIsReconciled() {
        val intent = call(1001, 95)
        val form = open(intent)
        form.pick("callback")
        form.b.followupQuickPickGroup.chip("In 1 hour").performClick()
        until("templates") { form.b.templateGroup.childCount > 0 }
        form.b.templateGroup.chip("Evening call").performClick()
        form.save()
        // The state is captured after the save, so the restored form starts from a state in which
        // the save has already happened. The activity is then destroyed.
        val state = Bundle().also { form.controller.saveInstanceState(it) }
        form.controller.pause().stop().destroy()
        val followup = runBlocking { db.followupDao().getUnsyncedBatch(10) }.single { it.status == "pending" }
        // Cancelling the alarm by hand leaves it disarmed. Restoring the activity is expected to
        // arm it again, write no second attempt and show the post-save sheet again.
        FollowupAlarms.cancel(rule.app, followup.id)
        assertFalse(followup.id in followupAlarms())

        val restored = Robolectric.buildActivity(DispositionActivity::class.java, intent).setup(state)
        until("alarm armed again") { followup.id in followupAlarms() }
        assertEquals(1, runBlocking { db.attemptDao().unsyncedCount() })
        assertTrue(restored.get().supportFragmentManager.findFragmentByTag("post_save_sheet") != null)
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private inner class Form(val controller: ActivityController<DispositionActivity>) {
        /**
         * The activity is read through the controller on each access, so it is whatever the
         * controller currently holds.
         */
        val activity: DispositionActivity get() = controller.get()
        /**
         * Binds once, when the Form is built, to the inflated layout root, the first child of the
         * content frame.
         */
        val b = ActivityDispositionBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

        /**
         * Outcome chips carry the outcome code as their view tag, so tests pick outcomes by code
         * rather than by label.
         */
        fun pick(outcome: String) = b.dispositionGroup.findViewWithTag<Chip>(outcome)!!.performClick()

        fun save() {
            b.saveButton.performClick()
            // A save is treated as done once the post-save sheet fragment exists.
            until("saved") { sheet("post_save_sheet") != null }
        }

        /**
         * Returns null while no dialog fragment with the tag exists or while its view has not been
         * created yet.
         */
        fun sheet(tag: String): View? = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.view

        fun postSave(): SheetPostSaveBinding = SheetPostSaveBinding.bind(sheet("post_save_sheet")!!)
    }

    /**
     * Builds the form's intent for an outgoing call, using the lead's phone from the database.
     * startedAt defaults to 100 seconds before now. pendingCallId defaults to 0, as in tests that
     * create no pending call row.
     */
    private fun call(leadId: Long, durationSec: Int, pendingCallId: Long = 0, startedAt: Long = now - 100_000): Intent {
        val phone = runBlocking { db.leadDao().getById(leadId) }!!.phone
        return DispositionActivity.newIntent(rule.app, leadId, phone, startedAt, durationSec, "outgoing", pendingCallId, false)
    }

    /**
     * setup() runs the activity through creation and resume. The form then waits for the outcome
     * chips, which appear only once data has loaded.
     */
    private fun open(intent: Intent): Form =
        Form(Robolectric.buildActivity(DispositionActivity::class.java, intent).setup()).also { form ->
            until("form loaded") { form.b.dispositionGroup.childCount > 0 }
        }

    /** Saves an unreached call for lead 1001 and opens quick actions from the post-save sheet. */
    private fun quickActionsAfterSave(): Pair<Form, SheetQuickActionsBinding> {
        // A zero-second, not-reachable call needs no further answers here, since the save below
        // succeeds without any.
        val form = open(call(1001, 0))
        form.pick("not_reachable")
        form.save()
        form.postSave().buttonQuickActions.performClick()
        until("quick actions") { form.sheet("quick_actions_sheet") != null }
        val sheet = SheetQuickActionsBinding.bind(form.sheet("quick_actions_sheet")!!)
        until("templates") { sheet.chipsTemplates.childCount > 0 }
        // Opening quick actions must leave the form open.
        assertFalse(form.activity.isFinishing)
        return form to sheet
    }

    /**
     * Makes the package manager resolve an SENDTO smsto: intent to a made-up compose activity, so
     * that the app sees an SMS handler.
     */
    private fun smsApp() = shadowOf(rule.app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:0000000000")),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.sms"; name = "Compose" } },
    )

    private fun confirmDate(form: Form) {
        // The picker is shown as a dialog fragment after the field tap, and the wait covers its
        // asynchronous show.
        until("date picker") { form.sheet("disposition_date") != null }
        val picker = form.activity.supportFragmentManager.findFragmentByTag("disposition_date") as DialogFragment
        // Clicks the Material picker's own confirm button, then idles the main looper so the
        // chosen date reaches the form.
        picker.requireDialog().findViewById<View>(com.google.android.material.R.id.confirm_button)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the sync the app asked for run (its network constraint met) until [reached]. */
    private fun sync(reached: () -> Boolean) {
        val work = WorkManager.getInstance(rule.app)
        val driver = WorkManagerTestInitHelper.getTestDriver(rule.app)!!
        // The upload job must already have been enqueued by the form; without it nothing would run
        // and the wait below would only time out.
        assertTrue(work.getWorkInfosForUniqueWork(SyncScheduler.WORK_UPLOAD_NOW).get().isNotEmpty())
        // Each poll releases the constraints on every upload still enqueued, including any
        // enqueued since the last poll, then checks reached.
        until("synced") {
            work.getWorkInfosForUniqueWork(SyncScheduler.WORK_UPLOAD_NOW).get()
                .filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            reached()
        }
    }

    /** The follow-ups whose reminder alarm is armed. */
    private fun followupAlarms(): List<String?> =
        shadowOf(rule.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { shadowOf(it.operation).savedIntent }
            .filter { it.action == FollowupAlarms.ACTION_FOLLOWUP_DUE }
            .map { it.getStringExtra(FollowupAlarms.EXTRA_FOLLOWUP_ID) }

    /**
     * Walks the view tree depth first, visiting the view itself before its children.
     */
    private fun View.all(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.all() } ?: emptySequence())

    /**
     * Throws NoSuchElementException if no chip in the tree has exactly this text.
     */
    private fun View.chip(text: String): Chip = all().filterIsInstance<Chip>().first { it.text.toString() == text }

    /**
     * Finds a text input by its hint; the first match in tree order wins.
     */
    private fun View.field(hint: String): TextInputLayout =
        all().filterIsInstance<TextInputLayout>().first { it.hint.toString() == hint }
}
