package com.obletor.callertracker.ui.leadcontext

import kotlinx.coroutines.flow.FlowCollector

internal class TerminologyChangesCollector(
    private val activity: LeadContextActivity
) : FlowCollector<Int> {

    /**
     * The Int value is ignored; any emission just triggers a re-render.
     */
    override suspend fun emit(value: Int) {
        // Terminology changed → re-render the last state so its labels are updated.
        val s = activity.lastState
        // With no state rendered yet, nothing is drawn and no later re-render is queued.
        if (s != null) activity.render(s)
    }
}
