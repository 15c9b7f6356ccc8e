package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

/** Re-renders the list state whenever the ever-fetched flag changes. */
internal class EverFetchedCollector(
    private val activity: LeadsActivity,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The value is ignored; each change just prompts renderListState again.
        activity.renderListState()
    }
}
