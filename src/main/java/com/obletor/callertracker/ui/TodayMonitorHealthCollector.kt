package com.obletor.callertracker.ui

import com.obletor.callertracker.oem.ServiceHealth
import kotlinx.coroutines.flow.FlowCollector

/** Hands each monitor health snapshot to the Today screen. */
internal class TodayMonitorHealthCollector(
    private val activity: TodayActivity,
) : FlowCollector<ServiceHealth.Snapshot> {
    /**
     * Runs once per snapshot on the collecting coroutine; nothing is skipped here.
     */
    override suspend fun emit(value: ServiceHealth.Snapshot) { activity.renderMonitorHealth(value) }
}
