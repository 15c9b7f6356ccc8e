/*
 * Records a typed event for a lead as a new local activity row, stamped with a fresh random UUID
 * and the current wall-clock time.
 */
package com.obletor.callertracker.ui.leadcontext

import android.content.Context
import android.util.Log
import com.obletor.callertracker.data.local.ActivityEntity
import com.obletor.callertracker.data.local.AppDatabase
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes one local `activities` row for this lead on the IO dispatcher.
 * Failures are logged and swallowed.
 */
internal suspend fun recordEvent(context: Context, leadId: Long, type: String, metaJson: String?) {
    try {
        // The insert runs on the IO dispatcher, so a caller on the main thread does not block on
        // the database write.
        withContext(Dispatchers.IO) {
            // AppDatabase.get is also called inside the IO block, so that lookup runs off the
            // caller's thread too.
            AppDatabase.get(context).activityDao().insert(
                ActivityEntity(
                    uuid = UUID.randomUUID().toString(),
                    type = type,
                    leadId = leadId,
                    occurredAt = System.currentTimeMillis(),
                    metaJson = metaJson,
                ),
            )
        }
    } catch (e: Throwable) {
        Log.w("LeadContextVM", "could not record $type", e)
    }
}
