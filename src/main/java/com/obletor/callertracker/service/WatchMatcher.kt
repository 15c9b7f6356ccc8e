package com.obletor.callertracker.service

import com.obletor.callertracker.sync.RecoveryCallLog

// Find the call-log row for a watched call (phone + start); null if the
// lookup fails. Re-checked by the safety poll until a new row appears.
internal class WatchMatcher(
    private val service: CallMonitorService,
    private val target: CallMonitorService.Watch,
) {
    /**
     * Exceptions become null, which the poll treats as no row yet and retries after the interval.
     */
    fun match(): RecoveryCallLog.Match? = runCatching {
        RecoveryCallLog.lookup(service.applicationContext, target.phone, target.startedAt)
    }.getOrNull()
}
