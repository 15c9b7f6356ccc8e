package com.obletor.callertracker.sync

import android.content.Context
import android.util.Log
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.remote.ActivityRequest
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.ApiResult
import com.obletor.callertracker.data.remote.NotificationsReadRequest
import com.obletor.callertracker.data.remote.V2Mappers
import java.util.concurrent.CancellationException

/**
 * Drains the phone-owned outbox tables to V2:
 *
 *  - [uploadActivities] — local activity outbox rows.
 *  - [uploadNotificationReads] — notification reads that are not yet synced.
 *
 * Unauthorized → [SyncOutcome.UNAUTHORIZED], network/transient HTTP errors →
 * [SyncOutcome.RETRY]. For activities V2 answers with explicit
 * `accepted`/`rejected` UUID arrays, so success is recorded **per uuid** and a
 * single row can never wedge its batch:
 *
 *  - `accepted` → hard-deleted, counted uploaded.
 *  - `rejected` → `markFailed(uuids, lastError = reason)` so the 5-attempt window can
 *    eventually discard rows the server will never take.
 *  - anything sent that the server did not account for either way → markFailed too.
 *
 * Batches are pipelined: we keep pulling until the outbox is drained for this pass
 * (bounded). Rows that can only ever fail (terminal HTTP errors) count toward the
 * attempt ceiling so they age out rather than blocking the queue forever.
 */
object OutboxUploader {

    private const val TAG = "OutboxUploader"

    /** Hard safety bound on pipelined batches per pass (10 × 50 = 500 rows). */
    private const val MAX_ACTIVITY_BATCHES = 10

    /** Undeliverable rows are dropped after this many failed attempts. */
    private const val MAX_ACTIVITY_ATTEMPTS = 5

    /** …or after this long in the queue, whichever comes first. */
    private const val ACTIVITY_MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000

    suspend fun uploadActivities(context: Context): SyncOutcome {
        val app = context.applicationContext
        val dao = AppDatabase.get(app).activityDao()

        // Age out anything older than the retention window.
        // Wrapped so a purge failure can never abort the upload pass below.
        try {
            // The cutoff is now minus 1,209,600,000 ms, which is 14 days.
            dao.purgeBefore(System.currentTimeMillis() - ACTIVITY_MAX_AGE_MS)
        } catch (c: CancellationException) {
            // Rethrown so that cancelling the coroutine still stops the pass instead of being
            // logged as a purge failure.
            throw c
        } catch (t: Throwable) {
            Log.w(TAG, "activity purge failed: ${t.javaClass.simpleName}")
        }

        val everSeen = mutableSetOf<String>()
        var uploaded = 0

        var batches = 0
        while (batches < MAX_ACTIVITY_BATCHES) {
            batches++
            // Over-fetch so attempts we already marked this pass can't crowd out
            // the rows waiting behind them.
            val limit = everSeen.size + 50
            // Rows marked failed earlier in this pass stay unsynced and come back from the DAO, so
            // the limit grows by everything already seen. For example, after two full batches
            // everSeen holds 100, so this asks for 150 rows to still reach 50 new ones.
            val fetched = dao.getUnsyncedBatch(limit)

            val fresh = fetched.filter { it.uuid !in everSeen }

            // Discard rows that have failed far too often so they can't wedge the
            // pipeline forever. They are not counted as uploaded.
            val undeliverable = fresh.filter { it.attempts >= MAX_ACTIVITY_ATTEMPTS }
            if (undeliverable.isNotEmpty()) {
                dao.deleteByUuids(undeliverable.map { it.uuid })
                everSeen.addAll(undeliverable.map { it.uuid })
                Log.w(TAG, "discarded ${undeliverable.size} undeliverable activity rows")
            }
            val toUpload = fresh
                .filter { it.attempts < MAX_ACTIVITY_ATTEMPTS }
                .take(50)

            // A fetch shorter than its limit means nothing waits behind it, so the pass ends. A
            // full fetch with nothing sendable loops again, and only MAX_ACTIVITY_BATCHES bounds
            // that.
            if (toUpload.isEmpty()) {
                // Nothing to send from this fetch; a short fetch means the outbox is
                // drained for this pass.
                if (fetched.size < limit) break
                continue
            }

            val dtos = V2Mappers.toActivityDtos(toUpload, ApiClientV2.moshi)
            val result = ApiClientV2.call(app) { it.activity(ActivityRequest(dtos)) }
            when (result) {
                is ApiResult.Success -> {
                    val sentUuids = toUpload.map { it.uuid }.toHashSet()
                    // Only uuids we actually sent and the server confirmed are deleted.
                    val accepted = result.data.accepted.orEmpty().filter { it in sentUuids }
                    val acceptedSet = accepted.toHashSet()
                    if (accepted.isNotEmpty()) {
                        dao.deleteByUuids(accepted)
                        uploaded += accepted.size
                    }
                    // Rejections must not affect any uuid the server accepted this round.
                    val rejectedDtos = result.data.rejected.orEmpty()
                        .filter { it.uuid in sentUuids && it.uuid !in acceptedSet }
                    // Server-rejected rows are marked failed, grouped by reason.
                    rejectedDtos.groupBy { it.reason }.forEach { (reason, rows) ->
                        dao.markFailed(rows.map { it.uuid }, reason)
                    }
                    // Anything sent that the server accounted for neither way: mark failed
                    // rather than re-fetching the exact same rows forever.
                    val accountedFor = acceptedSet + rejectedDtos.map { it.uuid }.toSet()
                    // Any uuid the response names in neither list is marked failed with a null
                    // reason.
                    val unaccounted = sentUuids - accountedFor
                    if (unaccounted.isNotEmpty()) dao.markFailed(unaccounted.toList(), null)
                    // Rows that were rejected or unaccounted for stay in the table, so they are
                    // excluded here to keep the next fetch from resending them in this pass.
                    everSeen.addAll(sentUuids)
                }
                is ApiResult.Unauthorized -> return SyncOutcome.UNAUTHORIZED
                is ApiResult.HttpError -> {
                    // The return comes before markFailed, so transient failures never add to a
                    // row's attempt count.
                    if (SyncOutcome.isTransient(result.code)) {
                        // Transient: do NOT burn attempts — these rows are fine.
                        return SyncOutcome.RETRY
                    }
                    // Terminal: record per uuid so the failure counts toward the attempt
                    // ceiling and the rows age out via the discard window above.
                    val sentUuids = toUpload.map { it.uuid }
                    dao.markFailed(sentUuids, result.message)
                    // These rows are still unsynced, so without this they would be refetched and
                    // refused again in every later batch of this pass.
                    everSeen.addAll(sentUuids)
                    Log.w(TAG, "activity batch refused: ${result.code}")
                }
                is ApiResult.NetworkError -> {
                    Log.i(TAG, "activity upload offline: ${result.cause.javaClass.simpleName}")
                    return SyncOutcome.RETRY
                }
            }
        }
        if (uploaded > 0) Log.i(TAG, "activities uploaded: $uploaded")
        // OK is returned even when the batch cap ends the loop with rows still queued. The
        // remaining rows wait for a later pass.
        return SyncOutcome.OK
    }

    suspend fun uploadNotificationReads(context: Context): SyncOutcome {
        val app = context.applicationContext
        val dao = AppDatabase.get(app).notificationDao()
        val unsynced = dao.getUnsyncedReads(50)
        if (unsynced.isEmpty()) return SyncOutcome.OK

        val reads = V2Mappers.toReadDtos(unsynced)
        // The mapper can return fewer DTOs than rows, so an empty result is checked separately.
        if (reads.isEmpty()) return SyncOutcome.OK

        // Terminal HTTP errors return OK but leave the reads unsynced, so the next pass offers
        // them again. No attempt limit applies to reads.
        return when (val r = ApiClientV2.call(app) { it.notificationsRead(NotificationsReadRequest(reads)) }) {
            is ApiResult.Success -> {
                // Both accepted and rejected uuids we sent are settled; anything
                // unaccounted stays unsynced so the next pass re-offers it.
                val sentIds = reads.map { it.uuid }.toHashSet()
                // A uuid listed as both accepted and rejected is kept only once.
                val settled = LinkedHashSet<String>()
                r.data.accepted.orEmpty().filterTo(settled) { it in sentIds }
                r.data.rejected.orEmpty().map { it.uuid }.filterTo(settled) { it in sentIds }
                if (settled.isNotEmpty()) dao.markReadsSynced(settled.toList())
                Log.i(TAG, "notification reads settled: ${settled.size}/${reads.size}")
                SyncOutcome.OK
            }
            is ApiResult.Unauthorized -> SyncOutcome.UNAUTHORIZED
            is ApiResult.HttpError ->
                if (SyncOutcome.isTransient(r.code)) SyncOutcome.RETRY else SyncOutcome.OK
            is ApiResult.NetworkError -> SyncOutcome.RETRY
        }
    }
}
