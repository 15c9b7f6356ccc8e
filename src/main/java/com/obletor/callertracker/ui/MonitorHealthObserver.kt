package com.obletor.callertracker.ui

import com.obletor.callertracker.oem.ServiceHealth

/** Observes the monitor's health and renders every snapshot. */
internal class MonitorHealthObserver(private val activity: TodayActivity) {
    /**
     * Returns only when the health flow completes; otherwise cancel the caller.
     */
    suspend fun run() {
        ServiceHealth.observe(activity).collect(TodayMonitorHealthCollector(activity))
    }
}
