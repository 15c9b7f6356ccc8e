package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

/** Re-renders the sync status whenever the pending count changes. */
internal class PendingCountCollector(
    private val activity: LeadsActivity,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The count itself is unused; each emission only triggers a redraw.
        activity.renderSyncStatus()
    }
}
