package com.obletor.callertracker.notifications

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.ApiResult
import com.obletor.callertracker.data.remote.NotificationsReadRequest
import com.obletor.callertracker.data.remote.V2Mappers
import com.obletor.callertracker.data.sync.SyncCursor
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Background step that uploads the locally queued "already seen" marks of the
 * notification feed to the server, in bounded batches.
 *
 * Only the reads the server confirms are marked synced; anything else stays
 * queued for a later run. After [MAX_ATTEMPTS] tries this worker stops
 * retrying and leaves the rest to the periodic sync.
 */
class NotificationReadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext

        if (!TokenStore.get(ctx).isLoggedIn) {
            // Nothing to upload against; not a failure worth retrying.
            return Result.success()
        }

        // runAttemptCount starts at 0, so with MAX_ATTEMPTS = 5 runs 0 to 4 do work and the sixth
        // run gives up. Returning success rather than failure ends the unique chain without a
        // failed state.
        if (runAttemptCount >= MAX_ATTEMPTS) {
            // Stop retrying this chain; the queued reads stay for the
            // periodic sync.
            Log.w(
                TAG,
                "giving up after $runAttemptCount tries; periodic sync will finish it",
            )
            return Result.success()
        }

        // Opening the database may fail; retry() instead of letting the
        // worker die.
        val dao = try {
            AppDatabase.get(ctx).notificationDao()
        } catch (t: Throwable) {
            Log.e(TAG, "database unavailable", t)
            return Result.retry()
        }

        // Drain in bounded batches. Progress is made durable per-batch: once
        // the server has confirmed a batch it is marked synced before the
        // next one is read.
        var uploadedTotal = 0
        var batches = 0
        // Each run handles at most MAX_BATCHES × BATCH_LIMIT = 10 × 50 = 500 reads.
        while (batches < MAX_BATCHES) {
            batches++

            val dirty = try {
                dao.getUnsyncedReads(BATCH_LIMIT)
            } catch (t: Throwable) {
                Log.e(TAG, "could not read the queue", t)
                return Result.retry()
            }
            if (dirty.isEmpty()) {
                if (uploadedTotal > 0) Log.i(TAG, "$uploadedTotal reads uploaded")
                // Queue is drained: drop old stored notifications as well.
                NotificationCenter.purgeOld(ctx)
                return Result.success()
            }

            val requestItems = V2Mappers.toReadDtos(dirty)
            // With no request items there is nothing to send, and the rows stay unsynced.
            if (requestItems.isEmpty()) return Result.success()

            val result = try {
                ApiClientV2.call(ctx) { it.notificationsRead(NotificationsReadRequest(requestItems)) }
            } catch (ce: CancellationException) {
                // Rethrow so that cancelling the work stops the worker instead of being caught
                // below and turned into a retry.
                throw ce
            } catch (t: Throwable) {
                Log.e(TAG, "read upload threw", t)
                return Result.retry()
            }

            when (result) {
                is ApiResult.Success -> {
                    // The response is a normal envelope; let the sync cursor
                    // see it.
                    SyncCursor.onResponse(ctx, result.data)

                    // A null accepted list counts as empty, so no rows are marked.
                    val confirmed = (result.data.accepted ?: emptyList()).toHashSet()
                    // Only mark rows the server explicitly accepted; anything
                    // it did not name stays queued for the next run.
                    val acknowledged = requestItems
                        .map { it.uuid }
                        .filter { it in confirmed }

                    // Nothing gets marked here, so the next loop pass would fetch and send the
                    // same rows again. Ending the run avoids that repeat.
                    if (acknowledged.isEmpty()) {
                        Log.w(TAG, "server confirmed none of ${requestItems.size} reads")
                        return Result.success()
                    }

                    try {
                        dao.markReadsSynced(acknowledged)
                    } catch (t: Throwable) {
                        Log.e(TAG, "could not mark reads synced", t)
                        return Result.retry()
                    }
                    uploadedTotal += acknowledged.size

                    // Rows that were not accepted are still unsynced and could come back in the
                    // next batch read. Stopping here keeps them from being re-sent within this
                    // run.
                    if (acknowledged.size < requestItems.size) {
                        // Some uuids were not accepted — stop here and let the
                        // next run (or sync) deal with the remainder.
                        Log.w(TAG, "${requestItems.size - acknowledged.size} reads were not accepted")
                        return Result.success()
                    }
                }

                is ApiResult.Unauthorized -> {
                    // Session is gone.
                    return Result.failure()
                }
                is ApiResult.NetworkError -> return Result.retry()
                is ApiResult.HttpError -> {
                    // Only transient statuses are worth retrying; any other
                    // 4xx would fail the same way on every run.
                    if (result.code >= 500 || result.code == 408 || result.code == 429) {
                        return Result.retry()
                    }
                    Log.w(TAG, "server refused the reads (${result.code}): ${result.message}")
                    // Success ends this chain without marking anything, so the refused reads stay
                    // queued.
                    return Result.success()
                }
            }
        }

        // Reached only after 500 reads. The queue may still hold rows, and purgeOld is skipped.
        return Result.success()
    }

    companion object {
        private const val TAG = "NotificationReadWorker"
        private const val WORK_NAME = "notification_reads"

        private const val BATCH_LIMIT = 50
        private const val MAX_BATCHES = 10
        private const val MAX_ATTEMPTS = 5
        /**
         * Exponential backoff starts at 20 s and roughly doubles with each retry.
         */
        private const val BACKOFF_SECONDS = 20L

        /**
         * Enqueue one drain. KEEP joins the pending run if there is one
         * instead of stacking another upload of the same backlog.
         */
        fun enqueue(context: Context) {
            // Never throw into a caller; a lost enqueue only delays the upload.
            try {
                val request = OneTimeWorkRequest.Builder(NotificationReadWorker::class.java)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        BACKOFF_SECONDS, TimeUnit.SECONDS,
                    )
                    .addTag(TAG)
                    .build()

                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
            } catch (t: Throwable) {
                // Only the exception class name is logged, not its message.
                Log.w(TAG, "could not enqueue the read upload: ${t.javaClass.simpleName}")
            }
        }
    }
}
