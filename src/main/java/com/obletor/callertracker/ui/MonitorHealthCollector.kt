package com.obletor.callertracker.ui

import com.obletor.callertracker.oem.ServiceHealth
import kotlinx.coroutines.flow.FlowCollector

/** Renders each monitor health snapshot on the activity. */
internal class MonitorHealthCollector(
    private val activity: LeadsActivity,
) : FlowCollector<ServiceHealth.Snapshot> {
    override suspend fun emit(snapshot: ServiceHealth.Snapshot) {
        // Runs once per emitted snapshot, on whichever dispatcher collects the flow.
        activity.renderMonitorHealth(snapshot)
    }
}
