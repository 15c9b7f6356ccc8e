package com.obletor.callertracker.sync

import android.content.Context
import android.util.Log
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.ApiResult
import com.obletor.callertracker.data.remote.EventsRequest
import com.obletor.callertracker.data.remote.V2Mappers

/**
 * Drains the caller-events outbox (written by `CallerEvents`) to V2 `events.php`, on the
 * same per-uuid terms as [OutboxUploader.uploadActivities]:
 *
 *  - `accepted` → hard-deleted.
 *  - `rejected`, or sent and accounted for neither way → `markFailed`, so a row the server
 *    never takes is dropped after [MAX_EVENT_ATTEMPTS].
 *  - 401 → [SyncOutcome.UNAUTHORIZED]; offline or transient HTTP → [SyncOutcome.RETRY] with no
 *    attempt burnt; a terminal HTTP error marks the batch failed and the pass goes on.
 */
object EventsUploader {

    private const val TAG = "EventsUploader"

    private const val BATCH_SIZE = 50

    /** Hard safety bound on batches per pass (10 × 50 = 500 rows). */
    private const val MAX_EVENT_BATCHES = 10

    /** Undeliverable rows are dropped after this many failed attempts. */
    private const val MAX_EVENT_ATTEMPTS = 5

    suspend fun upload(context: Context): SyncOutcome {
        val app = context.applicationContext
        val dao = AppDatabase.get(app).callerEventDao()
        // Rows already sent or dropped this pass; failed ones stay unsynced and come back.
        val seen = HashSet<String>()
        repeat(MAX_EVENT_BATCHES) {
            val limit = seen.size + BATCH_SIZE
            val fetched = dao.getUnsyncedBatch(limit)
            val (dead, batch) = fetched.filter { it.uuid !in seen }
                .partition { it.attempts >= MAX_EVENT_ATTEMPTS }
            if (dead.isNotEmpty()) {
                dao.deleteByUuids(dead.map { it.uuid })
                seen += dead.map { it.uuid }
                Log.w(TAG, "discarded ${dead.size} undeliverable events")
            }
            val toUpload = batch.take(BATCH_SIZE)
            if (toUpload.isEmpty()) {
                // A short fetch means the outbox is drained for this pass.
                if (fetched.size < limit) return SyncOutcome.OK
                return@repeat
            }
            val sent = toUpload.map { it.uuid }
            seen += sent
            val dtos = V2Mappers.toEventDtos(toUpload, ApiClientV2.moshi)
            when (val result = ApiClientV2.call(app) { it.events(EventsRequest(dtos)) }) {
                is ApiResult.Success -> {
                    val accepted = result.data.accepted.orEmpty().filter { it in sent }.toHashSet()
                    if (accepted.isNotEmpty()) dao.deleteByUuids(accepted.toList())
                    val rejected = result.data.rejected.orEmpty()
                        .filter { it.uuid in sent && it.uuid !in accepted }
                    rejected.groupBy { it.reason }.forEach { (reason, rows) ->
                        dao.markFailed(rows.map { it.uuid }, reason)
                    }
                    val unaccounted = sent - accepted - rejected.map { it.uuid }.toSet()
                    if (unaccounted.isNotEmpty()) dao.markFailed(unaccounted, null)
                    Log.i(TAG, "events uploaded: ${accepted.size}/${sent.size}")
                }
                is ApiResult.Unauthorized -> return SyncOutcome.UNAUTHORIZED
                is ApiResult.NetworkError -> return SyncOutcome.RETRY
                is ApiResult.HttpError -> {
                    if (SyncOutcome.isTransient(result.code)) return SyncOutcome.RETRY
                    dao.markFailed(sent, result.message)
                    Log.w(TAG, "event batch refused: ${result.code}")
                }
            }
        }
        return SyncOutcome.OK
    }
}
