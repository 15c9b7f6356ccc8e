/*
 * Renders each emitted LeadContextState on the activity. Terminology changes separately re-render
 * the activity's lastState through the same render call.
 */
package com.obletor.callertracker.ui.leadcontext

import kotlinx.coroutines.flow.FlowCollector

/** Render every state emission. */
internal class StateCollector(
    private val activity: LeadContextActivity
) : FlowCollector<LeadContextState> {

    override suspend fun emit(value: LeadContextState) {
        activity.render(value)
    }
}
