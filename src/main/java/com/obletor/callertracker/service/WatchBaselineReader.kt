package com.obletor.callertracker.service

import com.obletor.callertracker.sync.RecoveryCallLog

// Reads the loggedAt of the call-log row already present for this watch's
// phone and start, or 0 if there is none or the lookup fails. The safety poll
// only finalizes once a row newer than this value appears.
internal class WatchBaselineReader(
    private val service: CallMonitorService,
    private val target: CallMonitorService.Watch,
) {
    /**
     * Both "no row" and a failed lookup give 0, so any later matching row with loggedAt above 0
     * counts as new.
     */
    fun read(): Long = runCatching {
        RecoveryCallLog.lookup(service.applicationContext, target.phone, target.startedAt)?.loggedAt
            ?: 0L
    }.getOrDefault(0L)
}
