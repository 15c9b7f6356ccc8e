package com.obletor.callertracker.service

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Call-log poll for one watch: records a baseline row on the IO dispatcher,
// then finalizes the watch once a newer call-log row appears, as long as this
// watch is still the current one and is not already finalizing.
internal class CallLogSafetyPoll(
    private val service: CallMonitorService,
    private val target: CallMonitorService.Watch,
) {
    suspend fun run(scope: CoroutineScope) {
        // Poll faster in degraded mode.
        target.baselineLoggedAt = withContext(Dispatchers.IO) { WatchBaselineReader(service, target).read() }
        // Read once, so a later change to degraded keeps the old interval. First check at 20 s,
        // then every 5 s or 30 s.
        val pollInterval = if (service.degraded) 5_000L else 30_000L
        delay(20_000L)                                   // initial wait before the first check
        while (true) {
            // Returns without finalizing if cancelled, replaced by another watch, or already
            // finalizing.
            if (!scope.isActive || service.watch !== target || target.finalizing.get()) return
            val match = withContext(Dispatchers.IO) { WatchMatcher(service, target).match() }
            // Strictly newer, so the row present at start never ends the watch.
            if (match != null && match.loggedAt > target.baselineLoggedAt) break
            delay(pollInterval)
        }
        Log.i("CallMonitorService", "call end detected by call-log poll (degraded=${service.degraded})")
        service.finalizeWatch(target, "call-log poll")
    }
}
