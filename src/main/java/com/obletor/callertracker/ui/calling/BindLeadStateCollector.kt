package com.obletor.callertracker.ui.calling

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Folds identity and history into state, but only while [leadId] is still the session's current lead. */
internal class BindLeadStateCollector(
    private val model: CallingModeViewModel,
    private val leadId: Long,
) : FlowCollector<Pair<CallingModeViewModel.Identity, CallingModeViewModel.History>> {
    override suspend fun emit(value: Pair<CallingModeViewModel.Identity, CallingModeViewModel.History>) {
        val (identity, history) = value
        // Emissions from an earlier lead's flows are dropped, so switching leads never shows stale
        // identity or history.
        if (model.session.currentLeadId != leadId) return
        model._state.update {
            // The lead counts as in the queue only while it has a queue entry.
            it.copy(
                lead = identity.lead,
                entry = identity.entry,
                campaign = identity.campaign,
                followup = identity.followup,
                lastNote = history.lastNote,
                timeline = history.timeline,
                leadAttempts = history.attempts,
                leadConnected = history.connected,
                inQueue = identity.entry != null,
            )
        }
    }
}
