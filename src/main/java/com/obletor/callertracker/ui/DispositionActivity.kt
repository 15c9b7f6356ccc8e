/*
 * Collects the outcome of one call and writes it as a PendingAttempt, with an optional
 * FollowupEntity. onCreate reads the intent extras into a CallRecord, restores the picks saved
 * across recreation, builds the typed-field form, wires the buttons and then launches load. load
 * either settles a save that already committed before the process died, or loads the lead and pack
 * config and builds the outcome, sentiment, reason and quick-pick chips. The chip listeners write
 * outcome, reasonCode, sentiment and followupAt, which save validates and turns into rows. After a
 * save, the post-save sheet and the quick actions sheet both end in advance, which finishes the
 * activity.
 */
package com.obletor.callertracker.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.timepicker.MaterialTimePicker
import com.obletor.callertracker.R
import com.obletor.callertracker.alarm.FollowupAlarms
import com.obletor.callertracker.data.CallDirection
import com.obletor.callertracker.data.Disposition
import com.obletor.callertracker.data.DispositionRules
import com.obletor.callertracker.data.Sentiment
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.calendar.WorkingCalendar
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.NoteTemplateEntity
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.ConversionDto
import com.obletor.callertracker.data.remote.OutcomeReasonDto
import com.obletor.callertracker.data.remote.QuickPickDto
import com.obletor.callertracker.data.remote.TypedFieldDto
import com.obletor.callertracker.data.terminology.Terminology
import com.obletor.callertracker.databinding.ActivityDispositionBinding
import com.obletor.callertracker.databinding.ItemChipActionBinding
import com.obletor.callertracker.databinding.ItemChipChoiceBinding
import com.obletor.callertracker.databinding.ItemTemplateChipBinding
import com.obletor.callertracker.quickactions.QuickActionsSheet
import com.obletor.callertracker.sync.SyncScheduler
import com.obletor.callertracker.ui.disposition.DebugTapCounter
import com.obletor.callertracker.ui.disposition.DeviceInfo
import com.obletor.callertracker.ui.disposition.FollowupAlarmBridge
import com.obletor.callertracker.ui.disposition.FollowupQuickPick
import com.obletor.callertracker.ui.disposition.FollowupWhen
import com.obletor.callertracker.ui.disposition.IndianStates
import com.obletor.callertracker.ui.disposition.LastOutcomeStore
import com.obletor.callertracker.ui.disposition.PostSaveSheet
import com.obletor.callertracker.ui.disposition.QuickPickPlanner
import com.obletor.callertracker.ui.disposition.ReasonChoice
import com.obletor.callertracker.ui.disposition.ReasonOffer
import com.obletor.callertracker.ui.disposition.Tap
import com.obletor.callertracker.ui.disposition.TypedFieldsForm
import com.obletor.callertracker.ui.signal.FinalStatus
import com.obletor.callertracker.ui.terminology.Words
import com.obletor.callertracker.ui.theme.DispositionPalette
import com.obletor.callertracker.util.PhoneDisplay
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The outcome form, opened after each call (and after a practice call): the outcome, a reason for
 * it, the sentiment, a note with templates, who answered, the campaign's typed fields, the final
 * status and a follow-up. Save writes it all in one transaction ([performSave]), arms the
 * follow-up alarm and asks for a sync; the post-save sheet then offers the quick actions.
 */
class DispositionActivity : AppCompatActivity() {

    /** The call being recorded, as the intent extras give it. */
    data class CallRecord(
        val leadId: Long,
        val phone: String,
        val startedAt: Long,
        val durationSec: Int,
        val callType: String,
        val pendingCallId: Long,
        val isPractice: Boolean,
        val direction: String,
    )

    /** What the form takes from the synced pack and the working calendar. */
    data class PackConfig(
        val quickPicks: List<QuickPickDto>?,
        val calendar: WorkingCalendar,
        val outcomeReasons: Map<String, List<OutcomeReasonDto>>,
        val outcomeReasonsByCampaign: Map<String, Map<String, List<OutcomeReasonDto>>>,
        val typedFields: List<TypedFieldDto>,
        val conversion: ConversionDto?,
    )

    /** A save's result: its failure, if any, and how the follow-up alarm was armed. */
    data class SaveOutcome(val error: Throwable?, val schedule: FollowupAlarmBridge.Result?)

    /**
     * Created on first use; internal so that code outside this class, such as isAlreadyHandled's
     * callers, shares the same database handle.
     */
    internal val db: AppDatabase by lazy { AppDatabase.get(this) }

    /** The lead's campaign, which picks the note templates. */
    internal var leadCampaignId: Long? = null
        /**
         * Written only in load, from the looked-up lead; it stays null when no lead is found.
         */
        private set

    private lateinit var b: ActivityDispositionBinding
    /**
     * Built at the start of onCreate; bindCall, load and save all read it, so it must be set
     * before any of them runs.
     */
    private lateinit var record: CallRecord
    private lateinit var form: TypedFieldsForm
    /**
     * Null when the lookup finds no lead; the header then shows the no-name label, and the
     * post-save sheet is told it cannot message.
     */
    private var lead: LeadEntity? = null
    /**
     * Null until load finishes; bindReasons returns early without it, and calendar() falls back to
     * ALWAYS_OPEN.
     */
    private var config: PackConfig? = null
    /**
     * The tag of the checked outcome chip, which is a code from R.array.disposition_values; null
     * when none is checked.
     */
    private var outcome: String? = null
    /**
     * Cleared by bindReasons whenever the current offer no longer holds this code for the current
     * outcome, so a stale reason is never saved.
     */
    private var reasonCode: String? = null
    private var sentiment: String? = null
    /**
     * Epoch millis of the follow-up; null means none, and it is stored in the bundle as 0.
     */
    private var followupAt: Long? = null
    /** The attempt and follow-up of the save in flight or done, kept across process death. */
    private var saveUuid: String? = null
    /**
     * The id of the FollowupEntity that the last save built; load uses it to re-arm that alarm
     * after a restore.
     */
    private var followupId: String? = null
    /**
     * Cancelled on every outcome change, so only the latest outcome's template collection keeps
     * running.
     */
    private var templatesJob: Job? = null
    /**
     * Counts taps by kind; save asks for its verdict on the saved outcome and only logs one that
     * is exceeded.
     */
    private val taps = DebugTapCounter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityDispositionBinding.inflate(layoutInflater)
        setContentView(b.root)
        // With no extras, an empty bundle lets every default below apply.
        val extras = intent.extras ?: Bundle()
        // The defaults are lead 0, start now, duration 0, type "unknown" and pending call 0; a
        // pendingCallId of 0 is treated as no pending row, because later checks test for > 0.
        record = CallRecord(
            leadId = extras.asLong(EXTRA_LEAD_ID, 0L),
            phone = extras.getString(EXTRA_PHONE).orEmpty(),
            startedAt = extras.asLong(EXTRA_STARTED_AT, System.currentTimeMillis()),
            durationSec = extras.asLong(EXTRA_DURATION_SEC, 0L).toInt(),
            callType = extras.getString(EXTRA_CALL_TYPE) ?: "unknown",
            pendingCallId = extras.asLong(EXTRA_PENDING_CALL_ID, 0L),
            isPractice = extras.getBoolean(EXTRA_PRACTICE),
            direction = CallDirection.orDefault(extras.getString(EXTRA_DIRECTION)),
        )
        // Restored before load runs, so the chips load builds come up already checked with these
        // picks.
        savedInstanceState?.let { s ->
            outcome = s.getString(STATE_OUTCOME)
            reasonCode = s.getString(STATE_REASON)
            sentiment = s.getString(STATE_SENTIMENT)
            // A missing key reads as 0, and takeIf maps both that and a stored 0 back to null.
            followupAt = s.getLong(STATE_FOLLOWUP_AT).takeIf { it > 0 }
            saveUuid = s.getString(STATE_SAVE_UUID)
            followupId = s.getString(STATE_FOLLOWUP_ID)
        }
        // onPickDate gets a day number since the epoch. For example, day 19800 × DAY_MS =
        // 1,710,720,000,000 ms presets the picker, and the UTC-midnight millis the picker returns
        // are divided by DAY_MS to get the day number back. The final status field is drawn in its
        // own container, and its chips are tinted by value.
        form = TypedFieldsForm(
            section = b.typedFieldsLabel,
            container = b.typedFieldsContainer,
            inflater = layoutInflater,
            styleChip = {},
            onPickDate = { key, day ->
                pickDate(R.string.disp_typed_field_date_pick_title, day?.times(DAY_MS)) { form.setDate(key, it / DAY_MS) }
            },
            promotedKey = FinalStatus.FIELD_KEY,
            promotedContainer = b.finalStatusContainer,
            decorateChoice = { key, chip, value -> if (key == FinalStatus.FIELD_KEY) FinalStatus.tint(chip, value) },
        )
        // Gets null on a fresh start.
        form.restoreState(savedInstanceState?.getBundle(STATE_FIELDS))
        // Needs only record, so it runs at once, before the async load.
        bindCall()

        // Cancel and system back both go through the same discard confirmation, so the form is
        // never dropped without asking.
        b.saveButton.setOnClickListener { save() }
        b.cancelButton.setOnClickListener { confirmDiscard() }
        onBackPressedDispatcher.addCallback(this) { confirmDiscard() }
        // Toggles the details section and flips the button label to match the new visibility.
        b.moreButton.setOnClickListener {
            b.detailsSection.isVisible = !b.detailsSection.isVisible
            b.moreButton.setText(if (b.detailsSection.isVisible) R.string.disp_less_details else R.string.disp_more_details)
        }
        // Only hides or shows the input; save takes the contact name only while this switch is on.
        b.contactSwitch.setOnCheckedChangeListener { _, on -> b.contactLayout.isVisible = on }
        b.followupChangeButton.setOnClickListener { pickFollowup() }
        // Does nothing when exactAlarmSettingsIntent returns null.
        b.followupAlarmWarning.setOnClickListener { FollowupAlarms.exactAlarmSettingsIntent(this)?.let(::startActivity) }
        // The quick-actions result opens that sheet, and the form then waits for it to close; any
        // other result finishes the form right away.
        supportFragmentManager.setFragmentResultListener(PostSaveSheet.REQUEST_KEY, this) { _, result ->
            if (result.getString(PostSaveSheet.KEY_RESULT) == PostSaveSheet.RESULT_QUICK_ACTIONS) {
                QuickActionsSheet.show(supportFragmentManager, record.leadId, Words.disposition(this, outcome))
            } else {
                advance(savedTitle())
            }
        }
        // Once the quick actions sheet closes (a message sent, or dismissed), the call is done.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // Fires for every fragment directly in this manager, since the registration is not
            // recursive. Rotation is skipped because the sheet comes back, and an activity that is
            // already finishing is skipped to avoid a second toast and finish.
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                if (f is QuickActionsSheet && !isChangingConfigurations && !isFinishing) advance(savedTitle())
            }
        }, false)
        // Tied to the activity's lifecycle, so the load is cancelled if the activity is destroyed.
        lifecycleScope.launch { load() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // saveUuid and followupId go in with the picks, so a process restored mid-save or after a
        // save can find the attempt it already wrote.
        outState.putAll(
            bundleOf(
                STATE_OUTCOME to outcome, STATE_REASON to reasonCode, STATE_SENTIMENT to sentiment,
                STATE_FOLLOWUP_AT to (followupAt ?: 0L), STATE_SAVE_UUID to saveUuid,
                STATE_FOLLOWUP_ID to followupId, STATE_FIELDS to form.saveState(),
            ),
        )
    }

    /**
     * Runs on the main thread through lifecycleScope, so it can touch views directly between its
     * suspending lookups.
     */
    private suspend fun load() {
        // A save that committed before the process died is not made again: its follow-up alarm is
        // armed anew, and the form closes unless a sheet of the save is still up.
        saveUuid?.let { uuid ->
            if (reconcileRestoredSaveExisting(uuid) != null) {
                // Runs only when the save made a follow-up and loadFollowup finds it; either null
                // skips re-arming.
                followupId?.let { loadFollowup(this, it) }?.let { reconcileRestoredSaveSchedule(it) }
                SyncScheduler.syncNowExpedited(this)
                // The FragmentManager restores these sheets itself; while one is up, its own
                // result or close path finishes the form.
                val sheetUp = PostSaveSheet.isShowing(supportFragmentManager) ||
                    QuickActionsSheet.isShowing(supportFragmentManager)
                if (!sheetUp) advance(savedTitle())
                return
            }
        }
        this.lead = loadLeadNameLookup(record)
        val lead = this.lead
        leadCampaignId = lead?.campaignId
        config = loadQuickPickConfigLoader()

        b.leadHeaderText.text = lead?.name?.takeIf { it.isNotBlank() } ?: getString(R.string.label_no_name)
        // Falls back to the call's own number when there is no lead.
        b.leadPhoneText.text =
            PhoneDisplay.forList(lead?.phone ?: record.phone, lead?.phoneMasked, TokenStore.get(this).numberPolicy)
        FinalStatus.bind(b.leadFinalStatusText, lead?.finalStatus)

        // Each chip's tag is the outcome code that checkedTag and the suggestion tap look it up
        // by; the restored outcome is checked as the chip is built.
        for (code in resources.getStringArray(R.array.disposition_values)) {
            choiceChip(b.dispositionGroup, Words.disposition(this, code), code, code == outcome)
        }
        b.dispositionGroup.setOnCheckedStateChangeListener { group, _ ->
            taps.record(Tap.OUTCOME)
            onOutcome(checkedTag(group) as String?)
        }
        // An unanswered call suggests itself as not reachable; otherwise the last connected outcome.
        val suggested = if (record.durationSec == 0) Disposition.NOT_REACHABLE else LastOutcomeStore.get(this)
        // Shown only when no outcome was restored, so the hint never contradicts a choice already
        // made.
        if (suggested != null && outcome == null) {
            val from = if (record.durationSec == 0) R.string.disp_suggestion_from_call else R.string.disp_suggestion_from_memory
            b.suggestionText.text = getString(from, Words.disposition(this, suggested))
            b.suggestionText.isVisible = true
            // Checking the chip runs the outcome group's listener, so tapping the hint acts the
            // same as tapping the chip.
            b.suggestionText.setOnClickListener { b.dispositionGroup.findViewWithTag<Chip>(suggested).isChecked = true }
        }

        for (code in Sentiment.ALL) {
            choiceChip(b.sentimentGroup, getString(DispositionPalette.sentimentLabel(code)), code, code == sentiment)
                .setChipIconResource(DispositionPalette.sentimentIcon(code))
        }
        b.sentimentGroup.setOnCheckedStateChangeListener { group, _ ->
            taps.record(Tap.SENTIMENT)
            sentiment = checkedTag(group) as String?
        }
        // These chips carry ReasonChoice tags rather than strings, which bindReasons builds.
        b.reasonGroup.setOnCheckedStateChangeListener { group, _ -> onReason(checkedTag(group) as ReasonChoice?) }

        // Each Preset option needs an entry in PRESET_LABELS, because getValue throws for a
        // missing key.
        for (seed in QuickPickPlanner.seeds(config?.quickPicks)) {
            val chip = ItemChipActionBinding.inflate(layoutInflater, b.followupQuickPickGroup, false).root
            chip.text = when (seed) {
                is QuickPickPlanner.Seed.Pack -> seed.label
                is QuickPickPlanner.Seed.Preset -> getString(PRESET_LABELS.getValue(seed.option))
                QuickPickPlanner.Seed.Custom -> getString(R.string.disp_followup_quick_custom)
            }
            chip.setOnClickListener {
                taps.record(Tap.FOLLOWUP)
                // Every seed except Custom is turned into a slot from the working calendar, the
                // current time and the device zone.
                if (seed.isCustom) pickFollowup()
                else setFollowup(QuickPickPlanner.slotFor(seed, calendar(), System.currentTimeMillis(), ZoneId.systemDefault()))
            }
            b.followupQuickPickGroup.addView(chip)
        }
        // Chips checked before joining their group fire no listener, so the restored outcome's
        // dependent sections are applied here by hand.
        onOutcome(outcome)
        // Shows the restored time, or none, with no roll note, since no slot is known yet.
        showFollowup(null)
    }

    private fun bindCall() {
        b.practiceRibbon.isVisible = record.isPractice
        b.durationValueText.text = DateUtils.formatElapsedTime(record.durationSec.toLong())
        val types = resources.getStringArray(R.array.call_type_values)
        // The entries array is read by the index of the call type in the values array; an unknown
        // type gives index -1, getOrNull turns that into null, and the raw type is shown instead.
        val type = resources.getStringArray(R.array.call_type_entries).getOrNull(types.indexOf(record.callType))
        val time = DateFormat.getTimeFormat(this).format(Date(record.startedAt))
        // The inbound summary leaves out the call type.
        b.callSummaryText.text = if (record.direction == CallDirection.INBOUND) {
            getString(R.string.disp_inbound_summary, time)
        } else {
            getString(R.string.disp_call_summary, type ?: record.callType, time)
        }
        b.notAnsweredText.isVisible = record.durationSec == 0
        b.outcomeHeading.text = Words.title(this, "outcome")
        b.reasonLabel.text = Words.phrase(this, R.string.disp_reason_label, R.string.t_disp_reason_label, Words.cap("reason"))
        b.noteHeading.text = Words.phrase(this, R.string.disp_section_note, R.string.t_disp_section_note, Words.cap("note"))
        b.followupLabel.text = Words.title(this, "follow_up")
    }

    /** Shows what the chosen outcome asks for: its reasons, templates, typed fields and rules. */
    private fun onOutcome(code: String?) {
        // Set first, because bindReasons reads outcome.
        outcome = code
        b.dispositionErrorText.isVisible = false
        bindReasons()
        // The follow-up section is hidden until an outcome is chosen.
        b.followupSection.isVisible = code != null
        b.followupAlarmWarning.isVisible = FollowupAlarms.needsExactAlarmPermission(this)
        b.notesLayout.error = null
        b.notesLayout.helperText = if (DispositionRules.requiresNote(code)) {
            Words.phrase(this, R.string.disp_notes_min_helper, R.string.t_disp_notes_min_helper, "note", DispositionRules.MIN_NOTE_LENGTH)
        } else {
            Words.phrase(this, R.string.disp_notes_optional_helper, R.string.t_disp_notes_optional_helper, "note")
        }
        // The campaign's fields that are optional, or required for this outcome.
        form.bind(config?.typedFields.orEmpty().filter { it.requiredFor.isNullOrEmpty() || code in it.requiredFor!! })
        // The city falls back to one taken from the lead's name when the lead has no city.
        form.prefill("city", lead?.city ?: IndianStates.cityFromName(lead?.name))
        form.prefill("state", lead?.state)
        form.prefill(FinalStatus.FIELD_KEY, lead?.finalStatus)
        templatesJob?.cancel()
        b.noteCard.isVisible = code != null
        if (code != null) templatesJob = lifecycleScope.launch { collectTemplates(this@DispositionActivity, code) }
    }

    private fun bindReasons() {
        val config = config ?: return
        // A campaign-specific reason map, looked up by the trimmed campaign name, wins over the
        // global map.
        val reasons = config.outcomeReasonsByCampaign[lead?.campaign?.trim()] ?: config.outcomeReasons
        val offer = ReasonOffer.build(outcome, outcome in ReasonOffer.REASON_LED, reasons)
        if (offer.none { it.reason.code == reasonCode && it.outcome == outcome }) reasonCode = null
        b.reasonGroup.removeAllViews()
        for (choice in offer) {
            // A reason that carries another outcome is labelled with that outcome too.
            val label = if (choice.carriesOutcome) {
                getString(R.string.disp_reason_carries_outcome, choice.reason.displayLabel, Words.disposition(this, choice.outcome))
            } else {
                choice.reason.displayLabel
            }
            // Chips that carry another outcome are never pre-checked.
            choiceChip(b.reasonGroup, label, choice, !choice.carriesOutcome && choice.reason.code == reasonCode)
        }
        // With nothing offered, both the label and the group are hidden.
        b.reasonLabel.isVisible = offer.isNotEmpty()
        b.reasonGroup.isVisible = offer.isNotEmpty()
    }

    /** A reason borrowed from another outcome files the call under that outcome. */
    private fun onReason(choice: ReasonChoice?) {
        // Deselecting a chip clears reasonCode and stops here.
        taps.record(Tap.REASON)
        reasonCode = choice?.reason?.code
        if (choice == null) return
        // Checking that outcome's chip runs the group listener and so onOutcome, which rebuilds
        // these reason chips; reasonCode survives only if the new offer holds it under that
        // outcome.
        if (choice.carriesOutcome) b.dispositionGroup.findViewWithTag<Chip>(choice.outcome).isChecked = true
        val offset = choice.reason.defaultFollowupOffsetMin
        // A reason's default offset fills the follow-up only when none is set, so it never
        // overrides a time the user chose.
        if (offset != null && followupAt == null) {
            setFollowup(QuickPickPlanner.slotForOffset(calendar(), System.currentTimeMillis(), offset, ZoneId.systemDefault()))
        }
    }

    /**
     * Replaces the loading skeleton and all earlier chips with this list.
     */
    internal fun bindTemplates(list: List<NoteTemplateEntity>) {
        b.templateSkeleton.isVisible = false
        b.templateGroup.removeAllViews()
        for (template in list) {
            val chip = ItemTemplateChipBinding.inflate(layoutInflater, b.templateGroup, false).root
            chip.text = template.label
            chip.setOnClickListener {
                taps.record(Tap.TEMPLATE)
                val note = b.notesInput.text?.toString()?.trim().orEmpty()
                // A template is appended after a space to the trimmed note, or replaces an empty
                // note. For example, "Busy" plus the body "Call later" gives "Busy Call later",
                // and the cursor then moves to the end.
                b.notesInput.setText(if (note.isEmpty()) template.body else "$note ${template.body}")
                b.notesInput.setSelection(b.notesInput.length())
            }
            b.templateGroup.addView(chip)
        }
        b.templateLabel.isVisible = list.isNotEmpty()
        b.templateGroup.isVisible = list.isNotEmpty()
    }

    private fun calendar(): WorkingCalendar = config?.calendar ?: WorkingCalendar.ALWAYS_OPEN

    private fun setFollowup(slot: WorkingCalendar.Slot?) {
        // A null slot clears the follow-up.
        followupAt = slot?.epochMillis
        b.followupErrorText.isVisible = false
        showFollowup(slot)
    }

    /** The chosen time, and why it moved when the calendar rolled it into working hours. */
    private fun showFollowup(slot: WorkingCalendar.Slot?) {
        b.followupValueText.text = followupAt?.let { FollowupWhen.describe(this, it) } ?: getString(R.string.disp_followup_none)
        // The roll note shows only for a slot that the calendar moved.
        b.followupRollText.isVisible = slot?.rolled == true
        if (slot?.rolled == true) b.followupRollText.text = FollowupWhen.describeMoved(this, slot.epochMillis, slot.reason)
    }

    /** A day, then a time; the pair is rolled into working hours like the quick picks. */
    private fun pickFollowup() {
        // The date picker returns UTC-midnight millis, so the date is read in UTC and the picked
        // hour and minute are then placed in the device zone; the time picker opens at
        // MORNING_HOUR.
        pickDate(R.string.disp_followup_pick_date, followupAt ?: System.currentTimeMillis()) { day ->
            val time = MaterialTimePicker.Builder().setTitleText(R.string.disp_followup_pick_time)
                .setHour(FollowupQuickPick.MORNING_HOUR).build()
            time.addOnPositiveButtonClickListener {
                val at = Instant.ofEpochMilli(day).atZone(ZoneOffset.UTC).toLocalDate()
                    .atTime(time.hour, time.minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                // The result is rolled into working hours like the quick picks, and may move.
                setFollowup(QuickPickPlanner.rollAbsolute(calendar(), at))
            }
            time.show(supportFragmentManager, TAG_TIME)
        }
    }

    /** A date picker preset to [selection] (today when null); [onPick] gets the UTC day's millis. */
    private fun pickDate(title: Int, selection: Long?, onPick: (Long) -> Unit) {
        // With no selection given, it opens on today's UTC date.
        val picker = MaterialDatePicker.Builder.datePicker().setTitleText(title)
            .setSelection(selection ?: MaterialDatePicker.todayInUtcMilliseconds()).build()
        picker.addOnPositiveButtonClickListener { onPick(it) }
        // Both date uses share the TAG_DATE tag.
        picker.show(supportFragmentManager, TAG_DATE)
    }

    /**
     * Every check runs before any early return, so all errors show at once.
     */
    private fun save() {
        taps.record(Tap.SAVE)
        val code = outcome
        val notes = b.notesInput.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val problems = DispositionRules.validate(code, notes, followupAt)
        b.dispositionErrorText.isVisible = DispositionRules.Problem.INVALID_DISPOSITION in problems
        b.notesLayout.error = if (DispositionRules.Problem.NOTE_TOO_SHORT in problems) {
            Words.phrase(this, R.string.disp_notes_hint_required, R.string.t_disp_notes_hint_required, "note", DispositionRules.MIN_NOTE_LENGTH)
        } else {
            null
        }
        val followupProblem = when {
            DispositionRules.Problem.FOLLOWUP_REQUIRED in problems ->
                Words.phrase(this, R.string.disp_invalid_message, R.string.t_disp_invalid_message, "follow_up")
            // The past-time check applies only when no follow-up-required problem was found.
            followupAt?.let { FollowupQuickPick.isUsable(it, System.currentTimeMillis()) } == false ->
                getString(R.string.disp_followup_past)
            else -> null
        }
        b.followupErrorText.text = followupProblem
        b.followupErrorText.isVisible = followupProblem != null
        val badField = form.validate(getString(R.string.disp_typed_field_required), getString(R.string.disp_typed_field_number_invalid))
        // Scrolls to the container's top plus the bad field's top offset.
        badField?.let { b.dispositionScroll.smoothScrollTo(0, b.typedFieldsContainer.top + it.top) }
        // code == null is tested again so that code is non-null below.
        if (code == null || problems.isNotEmpty() || followupProblem != null || badField != null) return

        val now = System.currentTimeMillis()
        // This uuid is both the attempt's id and the follow-up's attemptId, which ties the two
        // rows together.
        val uuid = UUID.randomUUID().toString()
        // The follow-up gets its own uuid and copies the note; there is none without a time.
        val followup = followupAt?.let {
            FollowupEntity(UUID.randomUUID().toString(), leadId = record.leadId, attemptId = uuid, dueAt = it,
                note = notes, createdAt = now, updatedAt = now)
        }
        val attempt = PendingAttempt(
            uuid = uuid, leadId = record.leadId, phone = record.phone, startedAt = record.startedAt,
            durationSec = record.durationSec, callType = record.callType, disposition = code, notes = notes,
            followupAt = followupAt, sentiment = sentiment,
            contactName = b.contactInput.text?.toString()?.trim()?.takeIf { b.contactSwitch.isChecked && it.isNotEmpty() },
            deviceModel = DeviceInfo.deviceModel(), appVersion = DeviceInfo.appVersion(),
            networkType = DeviceInfo.networkType(this), reason = reasonCode,
            typedFieldsJson = form.toJson(ApiClientV2.moshi), isPractice = record.isPractice,
            direction = record.direction,
        )
        // Set before the launch, so state saved while the save is in flight still names this
        // attempt.
        saveUuid = uuid
        followupId = followup?.id
        // Disabled to block a second save while this one runs; re-enabled only on failure.
        b.saveButton.isEnabled = false
        b.saveHintText.isVisible = false
        lifecycleScope.launch {
            // An already handled call resolves its pending row, when there is one, and closes
            // without writing anything.
            if (alreadyHandledCheck(record)) {
                if (record.pendingCallId > 0) markCallResolved(this@DispositionActivity, record.pendingCallId)
                advance(getString(R.string.disp_already_handled))
                return@launch
            }
            // The final status is taken from the typed-field values and passed apart from the
            // attempt.
            val result = performSave(this@DispositionActivity, followup, attempt, form.values()[FinalStatus.FIELD_KEY]?.toString(), record)
            if (result.error != null) {
                Log.w(TAG, "save failed", result.error)
                // Cleared on failure, so a later restore does not treat this attempt as committed.
                saveUuid = null
                b.saveHintText.setText(R.string.disp_save_failed_inline)
                b.saveHintText.isVisible = true
                b.saveButton.isEnabled = true
                return@launch
            }
            // Stored with the duration; LastOutcomeStore.get supplies the suggestion on a later
            // connected call.
            LastOutcomeStore.remember(this@DispositionActivity, code, record.durationSec)
            // Passes the lead and the new follow-up's id, so the lead's other alarms can be
            // cancelled.
            followup?.let { FollowupAlarms.cancelSuperseded(this@DispositionActivity, record.leadId, it.id) }
            SyncScheduler.syncNowExpedited(this@DispositionActivity)
            taps.verdict(code).takeIf { it.exceeded }?.let { Log.w(TAG, getString(R.string.disp_tap_budget_exceeded, it.toString())) }
            val detail = followup?.let {
                // EXACT and INEXACT each get their own line; null or any other result reports no
                // alarm.
                val line = when (result.schedule) {
                    FollowupAlarmBridge.Result.EXACT -> R.string.disp_followup_saved_reminder
                    FollowupAlarmBridge.Result.INEXACT -> R.string.disp_followup_saved_inexact
                    else -> R.string.disp_followup_saved_no_alarm
                }
                getString(line, FollowupWhen.describe(this@DispositionActivity, it.dueAt))
            }
            // Messaging is offered only for a known lead and a real call.
            PostSaveSheet.show(supportFragmentManager, savedTitle(), detail, canMessage = lead != null && !record.isPractice)
        }
    }

    private fun confirmDiscard() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.disp_discard_title)
            .setMessage(R.string.disp_discard_message)
            .setPositiveButton(R.string.disp_discard_confirm) { _, _ -> lifecycleScope.launch { discardCurrentTask(record) } }
            .setNegativeButton(R.string.disp_discard_keep, null)
            .show()
    }

    /** True once the call's pending row is resolved or an attempt for the same call stands. */
    internal suspend fun isAlreadyHandled(record: CallRecord): Boolean =
        (record.pendingCallId > 0 && db.pendingCallDao().getById(record.pendingCallId)?.resolved == true) ||
            db.attemptDao().observeForLead(record.leadId).first().any { it.startedAt == record.startedAt }

    /** Leaves the form with [message]; the screen that opened it takes the next step. */
    internal fun advance(message: String) {
        // The toast is shown before finish, so the message is still seen after the form closes.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Uses the terminology's "save" title, with R.string.disp_saved as the fallback.
     */
    private fun savedTitle(): String = Terminology.title(this, "save", R.string.disp_saved)

    private fun choiceChip(group: ChipGroup, text: CharSequence, tag: Any, checked: Boolean): Chip =
        ItemChipChoiceBinding.inflate(layoutInflater, group, false).root.also {
            // A generated id lets ChipGroup track which chip is checked, which checkedTag relies
            // on.
            it.id = View.generateViewId()
            it.text = text
            it.tag = tag
            // Checked before it joins the group, so the group's listener does not fire for it.
            it.isChecked = checked
            group.addView(it)
        }

    /**
     * With nothing checked, checkedChipId is View.NO_ID, the lookup gives null, and so does the
     * tag.
     */
    private fun checkedTag(group: ChipGroup): Any? = group.findViewById<Chip>(group.checkedChipId)?.tag

    companion object {
        private const val TAG = "DispositionActivity"
        private const val TAG_DATE = "disposition_date"
        private const val TAG_TIME = "disposition_time"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms in a day, used for day-number conversions.
         */
        private const val DAY_MS = 86_400_000L

        /**
         * These keys must match what onCreate reads and what newIntent writes.
         */
        const val EXTRA_LEAD_ID = "lead_id"
        const val EXTRA_PHONE = "phone"
        const val EXTRA_STARTED_AT = "started_at"
        const val EXTRA_DURATION_SEC = "duration_sec"
        const val EXTRA_CALL_TYPE = "call_type"
        const val EXTRA_PENDING_CALL_ID = "pending_call_id"
        const val EXTRA_PRACTICE = "is_practice"
        const val EXTRA_DIRECTION = "direction"

        /**
         * Bundle keys used by onSaveInstanceState and read back in onCreate.
         */
        private const val STATE_OUTCOME = "outcome"
        private const val STATE_REASON = "reason"
        private const val STATE_SENTIMENT = "sentiment"
        private const val STATE_FOLLOWUP_AT = "followup_at"
        private const val STATE_SAVE_UUID = "save_uuid"
        private const val STATE_FOLLOWUP_ID = "save_followup_id"
        private const val STATE_FIELDS = "typed_fields"

        /**
         * Labels for the preset quick picks; load reads it with getValue, so a missing option
         * throws.
         */
        private val PRESET_LABELS = mapOf(
            FollowupQuickPick.Option.IN_ONE_HOUR to R.string.disp_followup_quick_1h,
            FollowupQuickPick.Option.TOMORROW_MORNING to R.string.disp_followup_quick_tomorrow,
            FollowupQuickPick.Option.IN_TWO_DAYS to R.string.disp_followup_quick_2days,
            FollowupQuickPick.Option.NEXT_WEEK to R.string.disp_followup_quick_next_week,
        )

        /**
         * No direction extra is set here, so CallDirection.orDefault(null) picks the direction.
         */
        fun newIntent(
            context: Context,
            leadId: Long,
            phone: String,
            startedAt: Long,
            durationSec: Int,
            callType: String,
            pendingCallId: Long,
            isPractice: Boolean,
        ): Intent = Intent(context, DispositionActivity::class.java)
            .putExtra(EXTRA_LEAD_ID, leadId)
            .putExtra(EXTRA_PHONE, phone)
            .putExtra(EXTRA_STARTED_AT, startedAt)
            .putExtra(EXTRA_DURATION_SEC, durationSec)
            .putExtra(EXTRA_CALL_TYPE, callType)
            .putExtra(EXTRA_PENDING_CALL_ID, pendingCallId)
            .putExtra(EXTRA_PRACTICE, isPractice)
    }
}
