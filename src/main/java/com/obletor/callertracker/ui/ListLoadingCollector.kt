package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

/** Re-renders the list state whenever the loading flag changes. */
internal class ListLoadingCollector(
    private val activity: LeadsActivity,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The flag value is unused; each emission only triggers a redraw.
        activity.renderListState()
    }
}
