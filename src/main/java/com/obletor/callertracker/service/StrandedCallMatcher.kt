package com.obletor.callertracker.service

import com.obletor.callertracker.data.local.PendingCall
import com.obletor.callertracker.sync.RecoveryCallLog

// Match a stranded call to its call-log entry; null if the lookup fails.
internal class StrandedCallMatcher(
    private val service: CallMonitorService,
    private val call: PendingCall,
) {
    /**
     * Any exception from the lookup becomes null, so "no entry" and "lookup failed" look
     * identical.
     */
    fun match(): RecoveryCallLog.Match? =
        runCatching {
            RecoveryCallLog.lookup(service.applicationContext, call.phone, call.startedAt)
        }.getOrNull()
}
