/*
 * Sends a ServiceHealth heartbeat; any exception thrown comes back as a failed Result, not
 * rethrown.
 */
package com.obletor.callertracker.service

import com.obletor.callertracker.oem.ServiceHealth

internal class HeartbeatSender(private val service: CallMonitorService) {

    fun send(): Result<Unit> = runCatching {
        ServiceHealth.heartbeat(service.applicationContext)
    }
}
