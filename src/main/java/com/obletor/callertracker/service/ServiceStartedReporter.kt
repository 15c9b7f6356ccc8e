/*
 * Reports service start to ServiceHealth; any thrown exception is returned as a failed Result
 * instead.
 */
package com.obletor.callertracker.service

import com.obletor.callertracker.oem.ServiceHealth

internal class ServiceStartedReporter(private val service: CallMonitorService) {

    fun report(): Result<Unit> = runCatching {
        ServiceHealth.onServiceStarted(service.applicationContext)
    }

}
