package com.obletor.callertracker.ui.leadcontext

import android.util.Log
import com.obletor.callertracker.data.local.ActivityEntity
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes one local `activities` row for this lead on the IO dispatcher.
 * Failures are logged and swallowed.
 */
private suspend fun LeadContextViewModel.record(type: String, meta: Map<String, Any?>) {
    try {
        withContext(Dispatchers.IO) {
            // Each call inserts a separate row under a fresh random UUID.
            db.activityDao().insert(
                ActivityEntity(
                    id = UUID.randomUUID().toString(),
                    type = type,
                    leadId = leadId,
                    occurredAt = System.currentTimeMillis(),
                    metaJson = encodeMeta(type, meta),
                ),
            )
        }
    } catch (e: Throwable) {
        // A failed write is only logged, and the caller carries on without the row.
        Log.w("LeadContextVM", "could not record $type", e)
    }
}
