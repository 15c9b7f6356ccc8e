/*
 * Draws one lead's card from the view model's state and lets the caller dial it. `observeState`
 * runs inside `repeatOnLifecycle(STARTED)`, so it stops at `onStop` and starts again at `onStart`.
 * `render` is the single drawing path. It records the state it drew in `lastState`, then shows or
 * hides each section and rebuilds the field and timeline rows from scratch. The script and
 * timeline toggles flip flags held on the view model, then redraw from `lastState` without waiting
 * for new data. A Call tap sets `placing`, redraws so the button disables, and awaits the lead
 * lock. It then either reports the holder or hands the number to `CallPlacer`, and finally clears
 * `placing` and redraws.
 */
package com.obletor.callertracker.ui.leadcontext

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.snackbar.Snackbar
import com.obletor.callertracker.R
import com.obletor.callertracker.call.CallPlacer
import com.obletor.callertracker.call.CallResult
import com.obletor.callertracker.call.userMessage
import com.obletor.callertracker.data.Sentiment
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AttemptHistoryEntity
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.remote.LockOutcome
import com.obletor.callertracker.databinding.ActivityLeadContextBinding
import com.obletor.callertracker.databinding.ItemContextFieldBinding
import com.obletor.callertracker.databinding.ItemContextTimelineBinding
import com.obletor.callertracker.databinding.ItemContextTimelineHeaderBinding
import com.obletor.callertracker.nav.LeadRoutes
import com.obletor.callertracker.quickactions.QuickActionsSheet
import com.obletor.callertracker.ui.signal.FinalStatus
import com.obletor.callertracker.ui.signal.LeadSignalUi
import com.obletor.callertracker.ui.terminology.Words
import com.obletor.callertracker.ui.theme.DispositionPalette
import com.obletor.callertracker.util.PhoneDisplay
import com.obletor.callertracker.util.TimeFmt
import kotlinx.coroutines.launch

/**
 * The lead context card: one lead with its dial verdict, follow-up, last note, script, custom
 * fields and call timeline. It draws from the local database at once and from one server refresh
 * after; the Call button dials after taking the lead's lock.
 */
class LeadContextActivity : AppCompatActivity() {

    /**
     * Scoped to this activity through `viewModels()`, so it outlives a rotation; this is why the
     * expanded flags are kept there and not here.
     */
    internal val viewModel: LeadContextViewModel by viewModels()

    /**
     * Assigned in `onCreate` before any listener or the state collection can touch it.
     */
    private lateinit var binding: ActivityLeadContextBinding

    /** The state drawn last, drawn again when the terminology or an expanded section changes. */
    internal var lastState: LeadContextState? = null
        /**
         * Only `render` writes this field, so it always holds exactly what is on screen.
         */
        private set

    /** True from the Call tap until the dial is handed to the placer, so one tap dials once. */
    private var placing = false

    /** Set when a reminder's "Call now" opened the card: the first loaded state goes through [call] once. */
    private var callOnLoad = false

    /**
     * The listeners below only read or flip state; nothing is drawn until the first state arrives
     * through `observeState`.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLeadContextBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // A pull to refresh and the banner's retry both count as user-initiated refreshes.
        binding.swipeRefresh.setOnRefreshListener { viewModel.refresh(userInitiated = true) }
        binding.refreshBannerRetry.setOnClickListener { viewModel.refresh(userInitiated = true) }
        // Before the first state, `lastState` is null and the flag flips silently; the next render
        // picks it up.
        binding.scriptHeader.setOnClickListener {
            viewModel.scriptExpanded = !viewModel.scriptExpanded
            lastState?.let(::render)
        }
        binding.timelineToggleButton.setOnClickListener {
            viewModel.timelineExpanded = !viewModel.timelineExpanded
            lastState?.let(::render)
        }
        // A lead with no signal gives null from `LeadSignalUi.of`, and the tap does nothing.
        binding.signalChip.setOnClickListener {
            val lead = lastState?.lead
            val signal = LeadSignalUi.of(lead) ?: return@setOnClickListener
            snack(LeadSignalUi.detail(this, signal, LeadSignalUi.outrankedOf(lead, signal)), error = false)
        }
        // A tap before the first state is ignored, because `lastState` is still null.
        binding.callButton.setOnClickListener { lastState?.let(::call) }
        // A recreated activity has a non-null bundle, so a rotation after a "Call now" launch does
        // not dial a second time.
        callOnLoad = savedInstanceState == null && intent.getBooleanExtra(LeadRoutes.EXTRA_INTENT_TO_CALL, false)

        // Collection runs only while the card is at least started and is cancelled in the
        // background, so no drawing happens while stopped.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { observeState(this@LeadContextActivity) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_lead_context, menu)
        // The menu's refresh label goes through the terminology table with the "lead" term, like
        // the other phrases here.
        menu.findItem(R.id.action_context_refresh).title =
            Words.phrase(this, R.string.context_cd_refresh, R.string.t_context_cd_refresh, "lead")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_context_refresh -> {
            viewModel.refresh(userInitiated = true)
            true
        }
        R.id.action_context_message -> {
            // Both sheet actions use the view model's lead id; the brochure item opens the same
            // sheet limited to brochures.
            QuickActionsSheet.show(supportFragmentManager, viewModel.leadId)
            true
        }
        R.id.action_context_brochure -> {
            QuickActionsSheet.show(supportFragmentManager, viewModel.leadId, brochuresOnly = true)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    // --------------------------------------------------------------- rendering

    internal fun render(state: LeadContextState) {
        // This is stored before the early return below, so toggles and the post-call redraw still
        // have a state even when no lead is shown.
        lastState = state
        val lead = state.lead
        // The skeleton shows only for a valid id whose first load has not finished.
        binding.skeletonContainer.isVisible = viewModel.isValid && !state.loaded
        // An invalid id and a lead absent from the device both show this card; the body text below
        // tells the two cases apart.
        binding.notOnDeviceCard.isVisible = !viewModel.isValid || state.leadMissing
        binding.notOnDeviceBody.text = if (viewModel.isValid) {
            Words.phrase(this, R.string.context_not_on_device_body, R.string.t_context_not_on_device_body, "lead")
        } else {
            Words.phrase(this, R.string.context_missing_lead, R.string.t_context_missing_lead, "lead")
        }
        // When the lead is null, the content and the dial bar are hidden and nothing further is
        // bound.
        binding.contentContainer.isVisible = lead != null
        binding.dialBar.isVisible = lead != null
        if (lead == null) return

        // A blank or missing name falls back to the placeholder phrase; the same name also feeds
        // the Call button's content description.
        val name = lead.name?.trim()?.takeIf { it.isNotEmpty() }
            ?: Words.phrase(this, R.string.context_lead_placeholder, R.string.t_context_lead_placeholder, "lead")
        binding.leadNameText.text = name
        // The displayed form of the number depends on the number policy held in `TokenStore`.
        binding.leadPhoneText.text = if (state.hasPhone) {
            PhoneDisplay.forList(lead.phone, lead.phoneMasked, TokenStore.get(this).numberPolicy)
        } else {
            Words.phrase(this, R.string.context_no_phone, R.string.t_context_no_phone, "lead")
        }
        // The campaign name from the joined campaign row wins over the lead's own campaign field.
        binding.leadMetaText.text = ContextText.joinClauses(this, state.campaign?.name ?: lead.campaign, lead.city, lead.state)
        FinalStatus.bind(binding.leadFinalStatusText, lead.finalStatus)
        renderBadges(state, lead)
        renderSummary(state)

        // The reason row waits for the load to finish, so an unloaded verdict never shows a
        // reason.
        binding.reasonRow.isVisible = state.loaded && !state.verdict.allowed
        if (binding.reasonRow.isVisible) {
            binding.reasonText.text = Guardrails.describe(this, state.verdict, lead, state.campaign)
        }
        binding.bestTimeRow.isVisible = state.bestTimeToReach != null
        binding.bestTimeText.text = state.bestTimeToReach?.let { getString(R.string.context_best_time, it) }

        renderFollowup(state)
        renderLastNote(state)
        renderScript(state)
        renderFields(state)
        renderTimeline(state)

        // All four conditions must hold; `placing` keeps the button off from the tap until the
        // call step returns.
        binding.callButton.isEnabled = state.loaded && state.verdict.allowed && state.hasPhone && !placing
        binding.callButton.text = if (placing) getString(R.string.context_call_opening) else Words.title(this, "dial")
        binding.callButton.contentDescription = getString(R.string.context_cd_call, name)
        if (callOnLoad && state.loaded) {
            // A lead that may not be called keeps the card with its reason shown above.
            callOnLoad = false
            // A launch dial passes the same checks a tap would. For example, a lead with no phone
            // just shows its card.
            if (binding.callButton.isEnabled) call(state)
        }
    }

    /**
     * Each pill hides when its source is absent. The status pill hides when `leadStatus` returns
     * null, and the bucket pill hides when the lead has no queue entry.
     */
    private fun renderBadges(state: LeadContextState, lead: LeadEntity) {
        val status = ContextText.leadStatus(this, lead.status)
        binding.statusPill.isVisible = status != null
        binding.statusPill.text = status
        val entry = state.queueEntry
        binding.bucketPill.isVisible = entry != null
        if (entry != null) binding.bucketText.text = Words.bucket(this, entry.bucket)
        val signal = LeadSignalUi.of(lead)
        binding.signalChip.isVisible = signal != null
        if (signal != null) {
            binding.signalChip.text = LeadSignalUi.label(this, signal)
            binding.signalChip.setChipIconResource(LeadSignalUi.icon(signal))
            binding.signalChip.chipIconTint = tint(LeadSignalUi.glyphTint(signal))
            binding.signalChip.chipBackgroundColor = tint(LeadSignalUi.container(signal))
            binding.signalChip.setTextColor(ContextCompat.getColor(this, LeadSignalUi.onContainer(signal)))
            binding.signalChip.contentDescription =
                getString(R.string.context_cd_signal, LeadSignalUi.describe(this, signal))
        }
    }

    /** "Next: 3rd attempt · 1 connected · last tried 2 days ago · last spoke 2 days ago". */
    private fun renderSummary(state: LeadContextState) {
        // With no attempts, the first-call phrase shows. Otherwise the next attempt number is
        // `attemptTotal + 1`; for example, 2 past attempts read as "3rd attempt".
        binding.summaryText.text = if (state.attemptTotal == 0) {
            Words.phrase(this, R.string.context_summary_first_call, R.string.t_context_summary_first_call, "lead")
        } else {
            ContextText.joinClauses(
                this,
                getString(R.string.context_summary_attempt, ContextText.ordinal(this, state.attemptTotal + 1)),
                if (state.connectedTotal == 0) {
                    getString(R.string.context_summary_never_connected)
                } else {
                    // `connectedTotal` serves as both the plural selector and the format argument,
                    // so 1 reads "1 connected".
                    resources.getQuantityString(R.plurals.context_summary_connected, state.connectedTotal, state.connectedTotal)
                },
                state.lastAttemptAt?.let { getString(R.string.context_summary_last_tried, ContextText.relative(it, state.now)) },
                state.lastConnectedAt?.let { getString(R.string.context_summary_last_spoke, ContextText.relative(it, state.now)) },
            )
        }
    }

    private fun renderFollowup(state: LeadContextState) {
        val followup = state.followup
        binding.followupCard.isVisible = followup != null
        if (followup == null) return
        // Overdue is strict: a follow-up due exactly now is not yet overdue.
        val overdue = followup.dueAt < state.now
        binding.followupIcon.setImageResource(if (overdue) R.drawable.ic_overdue else R.drawable.ic_followup)
        binding.followupText.text = getString(R.string.context_followup_due, ContextText.dayAndTime(this, followup.dueAt))
        binding.followupOverdueText.isVisible = overdue
        // The overdue text is always set but shows only when `overdue` is true.
        binding.followupOverdueText.text =
            getString(R.string.context_followup_overdue, ContextText.relative(followup.dueAt, state.now))
        // A blank promise note is trimmed to empty, and its line is hidden.
        val note = followup.note?.trim().orEmpty()
        binding.followupNoteText.isVisible = note.isNotEmpty()
        binding.followupNoteText.text = getString(R.string.context_followup_promise, note)
    }

    private fun renderLastNote(state: LeadContextState) {
        val note = state.noteText
        // The disposition counts only when a note exists, so the pill never shows beside the
        // empty-note text; the accent bar then uses the secondary text colour.
        val disposition = state.noteDisposition?.takeIf { note != null }
        binding.lastNoteDispositionSlot.isVisible = disposition != null
        val hue = if (disposition != null) {
            val tokens = DispositionPalette.forDisposition(disposition)
            binding.lastNoteDispositionPill.text = Words.disposition(this, disposition)
            binding.lastNoteDispositionPill.backgroundTintList = tint(tokens.container)
            binding.lastNoteDispositionPill.setTextColor(ContextCompat.getColor(this, tokens.onContainer))
            tokens.hue
        } else {
            R.color.text_secondary
        }
        binding.lastNoteAccentBar.backgroundTintList = tint(hue)
        if (note == null) {
            // Without a note, the title and the body both come from the terminology table, and the
            // body uses the capitalised "notes" term.
            binding.lastNoteText.text =
                Words.phrase(this, R.string.context_last_note_empty_title, R.string.t_context_last_note_empty_title, "notes")
            binding.lastNoteMetaText.text = Words.phrase(
                this, R.string.context_last_note_empty_body, R.string.t_context_last_note_empty_body,
                listOf(Words.cap("notes"), "lead"),
            )
        } else {
            binding.lastNoteText.text = note
            binding.lastNoteMetaText.text = ContextText.joinClauses(
                this,
                state.noteAt?.let { ContextText.dayAndTime(this, it) },
                state.noteAuthor?.let { getString(R.string.context_by_author, it) },
            )
        }
    }

    private fun renderScript(state: LeadContextState) {
        // A script that is blank after trimming hides the whole section.
        val script = state.script?.trim()?.takeIf { it.isNotEmpty() }
        binding.scriptSection.isVisible = script != null
        if (script == null) return
        val expanded = viewModel.scriptExpanded
        binding.scriptTitleText.text =
            Words.phrase(this, R.string.context_script_title, R.string.t_context_script_title, Words.cap("script"))
        binding.scriptText.text = script
        binding.scriptText.isVisible = expanded
        // The chevron turns 180 degrees when the section is open.
        binding.scriptChevron.rotation = if (expanded) 180f else 0f
        binding.scriptHeader.contentDescription = if (expanded) {
            Words.phrase(this, R.string.context_script_cd_collapse, R.string.t_context_script_cd_collapse, "script")
        } else {
            Words.phrase(this, R.string.context_script_cd_expand, R.string.t_context_script_cd_expand, "script")
        }
    }

    private fun renderFields(state: LeadContextState) {
        // Values that `fieldValue` maps to null are dropped, and the section hides when none
        // remain.
        val fields = state.customFields.mapNotNull { (key, value) ->
            ContextText.fieldValue(this, value)?.let { ContextText.humanizeKey(key) to it }
        }
        binding.fieldsSection.isVisible = fields.isNotEmpty()
        // `render` runs on every state and toggle, so the old rows must be cleared first or they
        // would pile up.
        binding.fieldsContainer.removeAllViews()
        fields.forEach { (label, value) ->
            val row = ItemContextFieldBinding.inflate(layoutInflater, binding.fieldsContainer, true)
            row.fieldLabelText.text = label
            row.fieldValueText.text = value
        }
    }

    /** Newest first, grouped under day headers; collapsed it shows [TIMELINE_COLLAPSED_ROWS] rows. */
    private fun renderTimeline(state: LeadContextState) {
        val rows = state.timeline
        val expanded = viewModel.timelineExpanded
        binding.timelineEmptyGroup.isVisible = rows.isEmpty()
        binding.timelineEmptyBody.text =
            Words.phrase(this, R.string.context_timeline_empty_body, R.string.t_context_timeline_empty_body, "lead")
        binding.timelineContainer.removeAllViews()
        // Rows arrive newest first, so a header is added only when the day key changes. For
        // example, rows on days A, A, B give header A, two rows, header B, one row.
        var day: Long? = null
        (if (expanded) rows else rows.take(TIMELINE_COLLAPSED_ROWS)).forEach { row ->
            val key = ContextText.dayKey(row.startedAt)
            if (key != day) {
                day = key
                ItemContextTimelineHeaderBinding.inflate(layoutInflater, binding.timelineContainer, true)
                    .timelineGroupLabel.text = ContextText.dateGroupLabel(this, row.startedAt, state.now)
            }
            bindTimelineRow(ItemContextTimelineBinding.inflate(layoutInflater, binding.timelineContainer, true), row)
        }
        // The toggle shows only past 3 rows. With 5 rows collapsed, 3 show and the button uses the
        // plural for 5.
        binding.timelineToggleButton.isVisible = rows.size > TIMELINE_COLLAPSED_ROWS
        binding.timelineToggleButton.text = if (expanded) {
            getString(R.string.context_timeline_show_less)
        } else {
            resources.getQuantityString(R.plurals.context_timeline_show_all, rows.size, rows.size)
        }
    }

    /**
     * The pill, text and accent colours all come from one palette lookup on the row's disposition.
     */
    private fun bindTimelineRow(item: ItemContextTimelineBinding, row: AttemptHistoryEntity) {
        val tokens = DispositionPalette.forDisposition(row.disposition)
        val label = Words.disposition(this, row.disposition)
        item.timelineDispositionPill.text = label
        item.timelineDispositionPill.backgroundTintList = tint(tokens.container)
        item.timelineDispositionPill.setTextColor(ContextCompat.getColor(this, tokens.onContainer))
        item.timelineAccentBar.backgroundTintList = tint(tokens.hue)
        // A zero or negative duration reads as no answer; any positive duration is formatted.
        val meta = ContextText.joinClauses(
            this,
            ContextText.timeOfDay(this, row.startedAt),
            if (row.durationSec > 0) TimeFmt.duration(row.durationSec) else getString(R.string.calling_timeline_no_answer),
            row.callerName?.trim()?.takeIf { it.isNotEmpty() }?.let { getString(R.string.context_by_author, it) },
        )
        item.timelineMetaText.text = meta
        val note = row.notes?.trim()?.takeIf { it.isNotEmpty() } ?: getString(R.string.context_timeline_no_note)
        item.timelineNoteText.text = note
        val extra = ContextText.joinClauses(
            this,
            row.contactName?.let { getString(R.string.context_timeline_spoke_to, it) },
            row.followupAt?.let { getString(R.string.context_timeline_followup_set, ContextText.dayAndTime(this, it)) },
        )
        // The extra line hides when neither a contact name nor a follow-up time is present.
        item.timelineExtraText.isVisible = extra.isNotEmpty()
        item.timelineExtraText.text = extra
        // The icon and tint are set for every row, but the icon shows only when
        // `Sentiment.isValid` accepts the value.
        item.timelineSentimentIcon.isVisible = Sentiment.isValid(row.sentiment)
        item.timelineSentimentIcon.setImageResource(DispositionPalette.sentimentIcon(row.sentiment))
        item.timelineSentimentIcon.imageTintList = tint(DispositionPalette.sentimentTint(row.sentiment))
        // This single description folds the label, meta and note into one phrase for accessibility
        // readers.
        item.root.contentDescription = getString(R.string.context_timeline_cd_entry, label, meta, note)
    }

    /**
     * `Idle` hides the banner. `Offline` uses fixed wording, and `Failed` shows the status's own
     * message as the body.
     */
    internal fun renderRefreshBanner(status: RefreshStatus) {
        binding.refreshBanner.isVisible = status != RefreshStatus.Idle
        when (status) {
            RefreshStatus.Idle -> Unit
            RefreshStatus.Offline -> {
                binding.refreshBannerTitle.text = getString(R.string.context_banner_offline_title)
                binding.refreshBannerBody.text = Words.phrase(
                    this, R.string.context_banner_offline_body, R.string.t_context_banner_offline_body, "lead",
                )
            }
            is RefreshStatus.Failed -> {
                binding.refreshBannerTitle.text = Words.phrase(
                    this, R.string.context_banner_failed_title, R.string.t_context_banner_failed_title, "lead",
                )
                binding.refreshBannerBody.text = status.message
            }
        }
    }

    internal fun onRefreshingChanged(refreshing: Boolean) {
        binding.swipeRefresh.isRefreshing = refreshing
    }

    /**
     * Error snackbars take the destructive colours; all other snackbars keep the default style.
     */
    internal fun snack(message: String, error: Boolean) {
        val bar = Snackbar.make(binding.contextRoot, message, Snackbar.LENGTH_LONG)
        if (error) {
            bar.setBackgroundTint(ContextCompat.getColor(this, R.color.brand_destructive))
            bar.setTextColor(ContextCompat.getColor(this, R.color.brand_on_destructive))
        }
        bar.show()
    }

    /**
     * This turns a colour resource into a single-colour list for the tint setters above.
     */
    private fun tint(color: Int): ColorStateList = ColorStateList.valueOf(ContextCompat.getColor(this, color))

    // --------------------------------------------------------------- calling

    /**
     * Takes the lead's lock, then dials. Another caller's lock stops the call with the reason;
     * a lock the server could not answer lets the call go on, as LeadLock intends.
     */
    private fun call(state: LeadContextState) {
        // A second tap while the lock is pending returns here. The redraw right after disables the
        // button before the coroutine starts.
        if (placing) return
        placing = true
        render(state)
        lifecycleScope.launch {
            val lock = acquireLeadLockOutcome(this@LeadContextActivity, state)
            if (lock is LockOutcome.Conflict) {
                // A conflict is rewritten as a "locked" verdict carrying the holder's name, so the
                // snackbar uses the same wording as the reason row.
                val verdict = Guardrails.Verdict(allowed = false, reason = "locked", holderName = lock.holderName)
                snack(Guardrails.describe(this@LeadContextActivity, verdict, state.lead, state.campaign), error = true)
            } else {
                // Only a placed call is reported to the view model with its start time; every
                // result also shows its own message, in error colours when nothing was placed.
                CallPlacer.placeFrom(this@LeadContextActivity, state.leadId, state.phone) { result ->
                    if (result is CallResult.Placed) viewModel.onCallPlaced(result.startedAt)
                    snack(result.userMessage(this@LeadContextActivity), error = !result.isPlaced())
                }
            }
            // This redraw uses `lastState`, which may be newer than the state that started the
            // call, and it re-enables the button.
            placing = false
            lastState?.let(::render)
        }
    }

    companion object {
        /** Timeline rows shown before "Show all". */
        private const val TIMELINE_COLLAPSED_ROWS = 3

        /**
         * The lead id travels in the "lead_id" extra.
         */
        fun intent(context: Context, leadId: Long): Intent =
            Intent(context, LeadContextActivity::class.java).putExtra("lead_id", leadId)
    }
}
