/*
 * Suspends while rendering each health snapshot that ServiceHealth observes for this activity.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.oem.ServiceHealth

internal suspend fun LeadsActivity.observeMonitorHealth() {
    ServiceHealth.observe(this)
            .collect(MonitorHealthCollector(this))
    }
