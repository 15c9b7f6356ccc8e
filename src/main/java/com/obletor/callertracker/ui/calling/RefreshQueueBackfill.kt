package com.obletor.callertracker.ui.calling

import android.util.Log
import com.obletor.callertracker.sync.QueueSync

/**
 * Best-effort history backfill after a queue refresh: a cache failure is only logged and does not
 * fail the refresh.
 */
internal class RefreshQueueBackfill(
    private val model: CallingModeViewModel,
) {
    suspend fun run() {
        // Any Throwable from the cache step is caught and logged, leaving the caller's refresh
        // unaffected.
        runCatching { QueueSync.cacheHistoryForQueue(model.app) }
            .onFailure { Log.w("CallingModeViewModel", "history backfill after refresh failed", it) }
    }
}
