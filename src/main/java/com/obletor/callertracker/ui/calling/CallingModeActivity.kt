/*
 * Draws CallingUiState from CallingModeViewModel and forwards every button to it. While the screen
 * is started, it collects state (each emission redraws the whole screen) and one-off events, and
 * it redraws the header every HEADER_TICK_MS so the active time moves. render picks the visible
 * group by phase, then draws the header, the reason Dial is blocked and the lead's details. Dial
 * runs lockForDial first and calls CallPlacer only when that returns a lead. Session expiry sends
 * the user to sign-in; Finished closes the screen.
 */
package com.obletor.callertracker.ui.calling

import android.content.res.ColorStateList
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.obletor.callertracker.R
import com.obletor.callertracker.call.CallPlacer
import com.obletor.callertracker.call.userMessage
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.remote.userMessage
import com.obletor.callertracker.databinding.ActivityCallingModeBinding
import com.obletor.callertracker.ui.LoginActivity
import com.obletor.callertracker.ui.signal.FinalStatus
import com.obletor.callertracker.ui.terminology.Words
import com.obletor.callertracker.ui.theme.DispositionPalette
import com.obletor.callertracker.util.PhoneDisplay
import com.obletor.callertracker.util.TimeFmt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Calling mode, opened from Today: the session's next lead with its details and call history.
 * Dial locks the lead and places the call through [CallPlacer]; the call monitor opens the
 * outcome form when the call ends, and once that is saved the next lead comes up.
 */
class CallingModeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCallingModeBinding
    private val viewModel: CallingModeViewModel by viewModels()
    /**
     * One adapter is kept for the screen's life; renderLead passes it each new timeline list.
     */
    private val timeline = TimelineAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCallingModeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.timelineRecycler.layoutManager = LinearLayoutManager(this)
        binding.timelineRecycler.adapter = timeline
        binding.callButton.setOnClickListener { dial() }
        binding.skipButton.setOnClickListener { viewModel.next() }
        // The waiting strip's button moves on exactly as Skip does.
        binding.waitingNextButton.setOnClickListener { viewModel.next() }
        binding.pauseButton.setOnClickListener { viewModel.pause() }
        binding.resumeButton.setOnClickListener { viewModel.resume() }
        binding.exitButton.setOnClickListener { confirmExit() }
        binding.pausedExitButton.setOnClickListener { confirmExit() }
        binding.exhaustedRefreshButton.setOnClickListener { viewModel.refreshQueue() }
        // Unlike the exit and paused-exit buttons, this exits without the confirmation dialog.
        binding.exhaustedExitButton.setOnClickListener { viewModel.exit() }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { viewModel.state.collect(::render) }
                launch { viewModel.events.collect(::onEvent) }
                // The active time on the header moves on while the screen is up.
                while (true) {
                    delay(HEADER_TICK_MS)
                    renderHeader(viewModel.state.value)
                }
            }
        }
        // Terminology changes redraw from the current state; this observer sits outside
        // repeatOnLifecycle.
        Words.observe(this) { render(viewModel.state.value) }
    }

    private fun render(s: CallingUiState) {
        val onLead = s.phase == CallingPhase.LEAD
        // Each phase shows its own group; the action bar is hidden only in EXHAUSTED.
        binding.loadingGroup.isVisible = s.phase == CallingPhase.LOADING
        binding.leadScroll.isVisible = onLead
        binding.exhaustedGroup.isVisible = s.phase == CallingPhase.EXHAUSTED
        binding.actionBar.isVisible = s.phase != CallingPhase.EXHAUSTED
        binding.pausedOverlay.isVisible = s.paused
        binding.waitingStrip.isVisible = s.awaitingOutcome
        binding.waitingNextButton.text =
            Words.phrase(this, R.string.calling_waiting_action, R.string.t_calling_waiting_action, "lead")
        // The offline strip needs the lead phase, but the refresh error group follows offline
        // alone.
        binding.offlineStrip.isVisible = s.offline && onLead
        binding.refreshErrorGroup.isVisible = s.offline
        binding.callButton.isEnabled = s.dialEnabled
        // Skip is off outside the lead phase, while an outcome is awaited, and while a lock check
        // is in flight.
        binding.skipButton.isEnabled = onLead && !s.awaitingOutcome && !s.lockPending
        binding.exhaustedRefreshButton.isEnabled = !s.refreshing
        // While refreshing, the button is both disabled and relabelled, so it cannot be pressed
        // twice.
        binding.exhaustedRefreshButton.setText(
            if (s.refreshing) R.string.calling_exhausted_refreshing else R.string.calling_exhausted_refresh,
        )
        binding.exhaustedBody.text =
            resources.getQuantityString(R.plurals.calling_exhausted_body, s.callsPlaced, s.callsPlaced)
        renderHeader(s)
        binding.blockedText.text = blockedReason(s)
        // The strip shows exactly when blockedReason returned non-empty text.
        binding.blockedStrip.isVisible = binding.blockedText.text.isNotEmpty()
        // Lead details are redrawn only when a lead is present.
        s.lead?.let { renderLead(s) }
    }

    /** "Call #n" with the queue's size, the active time and how far through the queue the session is. */
    private fun renderHeader(s: CallingUiState) {
        binding.sessionHeaderText.text =
            Words.phrase(this, R.string.calling_header, R.string.t_calling_header, "queue", s.callNumber, s.queueTotal)
        // This uses whole minutes. For example, 125 minutes gives the hours form with 2 and 5, and
        // 59 minutes gives the minutes form with 59.
        val minutes = viewModel.elapsedMillis() / 60_000
        binding.sessionSubText.text = if (minutes >= 60) {
            getString(R.string.calling_elapsed_hm, minutes / 60, minutes % 60)
        } else {
            getString(R.string.calling_elapsed_m, minutes)
        }
        // The max never drops below 1, so an empty queue (total 0) shows max 1 with progress 0.
        binding.sessionProgress.max = s.queueTotal.coerceAtLeast(1)
        // Visited leads are capped at the queue's total, so the bar never passes full.
        binding.sessionProgress.progress = viewModel.session.visited.size.coerceAtMost(s.queueTotal)
    }

    /** Why Dial is off for the lead on screen, or "" when nothing stands in the way. */
    private fun blockedReason(s: CallingUiState): String {
        val lead = s.lead
        return when {
            // The first matching case wins. For example, a lead that has left the queue and also
            // has a blank phone shows the left-queue text.
            s.phase != CallingPhase.LEAD || lead == null || s.paused || s.awaitingOutcome -> ""
            s.lockPending -> Words.phrase(this, R.string.calling_lock_checking, R.string.t_calling_lock_checking, "lead")
            !s.inQueue ->
                Words.phrase(this, R.string.calling_lead_left_queue, R.string.t_calling_lead_left_queue, listOf("lead", "queue"))
            // This matches only a present entry whose callable is false; a null entry falls
            // through.
            s.entry?.callable == false -> getString(R.string.not_callable_generic)
            lead.phone.isBlank() -> Words.phrase(this, R.string.calling_no_phone, R.string.t_calling_no_phone, "lead")
            else -> ""
        }
    }

    private fun renderLead(s: CallingUiState) {
        val lead = s.lead ?: return
        val dot = getString(R.string.context_dot)
        // A null or blank name shows the no-name label.
        binding.leadName.text = lead.name?.takeIf { it.isNotBlank() } ?: getString(R.string.label_no_name)
        binding.leadPhone.text = PhoneDisplay.forList(lead.phone, lead.phoneMasked, TokenStore.get(this).numberPolicy)
        // The state's campaign name is preferred over the lead's own field. Nulls are dropped and
        // the rest are joined with the dot; if both are null, the text is empty.
        binding.leadMeta.text = listOfNotNull(s.campaign?.name ?: lead.campaign, lead.city).joinToString(dot)
        FinalStatus.bind(binding.leadFinalStatus, lead.finalStatus)

        val entry = s.entry
        binding.bucketRow.isVisible = entry != null
        if (entry != null) {
            binding.bucketLabel.text = Words.bucket(this, entry.bucket)
            // Bucket 1 gets the overdue icon, and every other bucket gets the clock.
            binding.bucketIcon.setImageResource(if (entry.bucket == 1) R.drawable.ic_overdue else R.drawable.ic_clock)
        }
        binding.queueReason.text = entry?.reason
        binding.queueReason.isVisible = !entry?.reason.isNullOrBlank()
        // Zero attempts has its own text; otherwise the plural is chosen by attempts, with
        // attempts and connected as arguments.
        binding.attemptSummary.text = if (s.leadAttempts == 0) {
            getString(R.string.calling_attempts_none)
        } else {
            resources.getQuantityString(R.plurals.calling_attempts_summary, s.leadAttempts, s.leadAttempts, s.leadConnected)
        }

        val followup = s.followup
        binding.followupCard.isVisible = followup != null
        if (followup != null) {
            // Overdue is judged against the clock when this renders; the header tick does not
            // recheck it.
            val overdue = followup.dueAt < System.currentTimeMillis()
            binding.followupIcon.setImageResource(if (overdue) R.drawable.ic_overdue else R.drawable.ic_followup)
            binding.followupDue.text = getString(R.string.calling_followup_due, TimeFmt.humanShort(followup.dueAt))
            binding.followupNote.text = followup.note
            binding.followupNote.isVisible = !followup.note.isNullOrBlank()
        }

        val script = s.campaign?.script
        binding.scriptCard.isVisible = !script.isNullOrBlank()
        binding.scriptText.text = script

        val note = s.lastNote
        // This view is looked up by id, and the safe call skips it when the layout has no such
        // view.
        findViewById<android.view.View>(R.id.lastNoteCard)?.isVisible = note != null
        if (note != null) {
            binding.lastNoteText.text = note.notes
            binding.lastNoteMeta.text = Words.disposition(this, note.disposition) + dot + TimeFmt.humanShort(note.startedAt)
            binding.lastNoteAccent.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this, DispositionPalette.forDisposition(note.disposition).hue),
            )
        }

        timeline.submitList(s.timeline)
        binding.timelineRecycler.isVisible = s.timeline.isNotEmpty()
        // An empty timeline shows the empty text instead of the list.
        binding.timelineEmpty.isVisible = s.timeline.isEmpty()
        binding.callingTimelineEmptyText.text =
            Words.phrase(this, R.string.calling_timeline_empty, R.string.t_calling_timeline_empty, "lead")
    }

    /** Locks the lead, then dials it; a lead someone else holds is skipped instead. */
    private fun dial() {
        lifecycleScope.launch {
            // lockForDial suspends, and a null result ends the launch without dialing.
            val lead = viewModel.lockForDial() ?: return@launch
            // A placed result goes to the view model; any other result only shows its message.
            CallPlacer.placeFrom(this@CallingModeActivity, lead.id, lead.phone) { result ->
                if (result.isPlaced()) {
                    viewModel.onCallResult(result)
                } else {
                    Snackbar.make(binding.root, result.userMessage(this@CallingModeActivity), Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun confirmExit() {
        // The state is read once at tap time to choose the dialog's text. Cancel only dismisses
        // the dialog.
        val s = viewModel.state.value
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.calling_exit_title)
            .setMessage(
                if (s.awaitingOutcome) getString(R.string.calling_exit_message_awaiting)
                else resources.getQuantityString(R.plurals.calling_exit_message, s.callsPlaced, s.callsPlaced),
            )
            .setPositiveButton(R.string.calling_exit_confirm) { _, _ -> viewModel.exit() }
            .setNegativeButton(R.string.calling_exit_cancel, null)
            .show()
    }

    private fun onEvent(event: CallingEvent) {
        when (event) {
            is CallingEvent.Message -> {
                // The optional argument becomes zero or one format argument.
                val args = listOfNotNull(event.arg).toTypedArray()
                // A template of 0 means no terminology template, so the plain string resource is
                // used.
                val text = if (event.template != 0) Words.phrase(this, event.res, event.template, event.keys, *args)
                           else getString(event.res, *args)
                Snackbar.make(binding.root, text, Snackbar.LENGTH_LONG).show()
            }
            is CallingEvent.Failure -> Snackbar.make(binding.root, event.result.userMessage(this), Snackbar.LENGTH_LONG).show()
            CallingEvent.SessionExpired -> {
                LoginActivity.restart(this)
                finish()
            }
            CallingEvent.Finished -> finish()
        }
    }

    private companion object {
        /**
         * This is the interval between header redraws of the active time.
         */
        const val HEADER_TICK_MS = 30_000L
    }
}
