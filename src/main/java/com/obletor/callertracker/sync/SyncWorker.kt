package com.obletor.callertracker.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.obletor.callertracker.R
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.FollowupDao
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.ApiResult
import com.obletor.callertracker.data.remote.AttemptsV2Request
import com.obletor.callertracker.data.remote.V2Mappers
import com.obletor.callertracker.ui.terminology.Words
import java.util.concurrent.CancellationException

/**
 * The background sync job: pushes anything the device has been holding back
 * from the server, then pulls what changed.
 *
 * After housekeeping and a sweep of expired locks, it drains, in order:
 *
 *   1. **Call attempts** (v2 batch API, 50 per request).
 *   2. **Lead activities** — pending notes / callbacks / status changes.
 *   3. **Lead events**.
 *   4. **Notification reads** — mark-read receipts.
 *   5. **Delta pull** — so what's on screen is never behind the server.
 *   6. **Queue refresh** — the full assigned list.
 *   7. **Call-history cache**.
 *
 * Every call site follows the same contract: CancellationException is always
 * rethrown, any other failure is logged and treated as "retry later", and the
 * retry/backoff decision is made in one place.
 */
class SyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    private companion object {
        const val TAG = "SyncWorker"

        /** Upload batch size. */
        private const val BATCH_SIZE = 50

        /** A row that keeps failing to upload stops being retried forever. */
        const val MAX_UPLOAD_ATTEMPTS = 10

        /** Batches loop until the queue drains, bounded so a pathological queue cannot spin forever. */
        const val MAX_BATCHES_PER_RUN = 20

        /** Retry attempts before stepping back to the periodic sync. */
        const val MAX_RUN_ATTEMPTS = 12
    }

    /**
     * Set once the upload drain leaves its loop without bailing out (a short
     * final read or the batch cap). Until then the undeliverable alarm is
     * held (see [report]).
     */
    private var attemptScanCompleted = false

    /**
     * True once this run has seen at least one upload problem the device
     * cannot fix by retrying: a row past the attempt cap, or one this app
     * version can never upload. Read at the end of the run to decide whether
     * to alarm.
     */
    private var sawUndeliverable = false

    @Suppress("TooGenericExceptionCaught", "CyclomaticComplexMethod")
    /**
     * One pass, in causal order: every pull assumes the upload before it has
     * already landed, so the sequence must never be reordered without
     * re-reading the [SyncOutcome] contract.
     */
    override suspend fun doWork(): Result {
        val ctx = applicationContext

        // Signed out: nothing can be uploaded, so skip the run.
        if (!TokenStore.get(ctx).isLoggedIn) {
            Log.i(TAG, "signed out, skipping sync")
            // Success rather than retry, so a signed-out device does not back off and spin.
            return Result.success()
        }
        // Signed in: a session-expired alarm left from before is stale.
        SyncNotifications.cancelSessionExpired(ctx)

        val database = AppDatabase.get(ctx)

        // Housekeeping runs BEFORE uploading; a failure here never stops the sync.
        try {
            // Any failure is only logged, so the uploads below always run.
            CrashRecovery.housekeeping(ctx)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "housekeeping failed: ${t.javaClass.simpleName}: ${t.message}")
        }

        // Clear expired locks
        try {
            // Locks are compared against the current wall-clock time.
            database.leadDao().clearExpiredLocks(System.currentTimeMillis())
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "lock expiry sweep failed: ${t.javaClass.simpleName}")
        }

        // 1. PUSH call attempts first — they must reach the server before the
        // delta pull.
        when (runStep { uploadAttempts(ctx) }) {
            // Unlike the later steps, a retry here ends the run. Pulling before the attempts have
            // landed would break the order [doWork] depends on.
            SyncOutcome.UNAUTHORIZED -> return sessionExpired()
            SyncOutcome.RETRY -> {
                // The undeliverable alarm is still judged before backing off. The session-expired
                // returns skip [report] entirely.
                report(ctx)
                return retryOrGiveUp()
            }
            SyncOutcome.OK -> Unit
        }

        // 2. PUSH queued lead activities (notes / callbacks / status changes)
        // and the event log. A step that has to retry defers the run but does
        // not stop the steps after it.
        var deferred = false
        val uploads = runStep { OutboxUploader.uploadActivities(ctx) }
        // An expired session stops the run at once. Later pushes and pulls would be refused as
        // well.
        if (uploads == SyncOutcome.UNAUTHORIZED) return sessionExpired()
        if (uploads == SyncOutcome.RETRY) deferred = true

        val events = runStep { EventsUploader.upload(ctx) }
        if (events == SyncOutcome.UNAUTHORIZED) return sessionExpired()
        if (events == SyncOutcome.RETRY) deferred = true

        // 2b. PUSH mark-read receipts.
        val reads = runStep { OutboxUploader.uploadNotificationReads(ctx) }
        if (reads == SyncOutcome.UNAUTHORIZED) return sessionExpired()
        if (reads == SyncOutcome.RETRY) deferred = true

        // 3. PULL the delta — converge local with anything server-side changes.
        val delta = try {
            DeltaSync.pull(ctx)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.e(TAG, "delta pull threw", t)
            null
        }
        // A wiped device has nothing left to sync. Stop cleanly.
        if (delta is DeltaSync.Outcome.Wiped) {
            Log.w(TAG, "device wiped during sync (${delta.reason}); stopping")
            return Result.success()
        }
        // A pull that threw becomes null and is treated as retry later.
        val pull = delta?.toSyncOutcome() ?: SyncOutcome.RETRY
        when (pull) {
            SyncOutcome.UNAUTHORIZED -> return sessionExpired()
            SyncOutcome.RETRY -> deferred = true
            SyncOutcome.OK -> Unit
        }

        // 4. QUEUE REFRESH, only after a clean pull.
        if (pull == SyncOutcome.OK) {
            when (runStep { QueueSync.refresh(ctx) }) {
                SyncOutcome.UNAUTHORIZED -> return sessionExpired()
                SyncOutcome.RETRY -> deferred = true   // try again later
                SyncOutcome.OK -> {
                    // 5. Populate per-lead call history.
                    when (runStep { QueueSync.cacheHistoryForQueue(ctx) }) {
                        SyncOutcome.UNAUTHORIZED -> return sessionExpired()
                        SyncOutcome.RETRY -> deferred = true
                        SyncOutcome.OK -> Unit
                    }
                }
            }
        }

        // Surface what didn't reach the server.
        report(ctx)

        // Any deferred step, including a refused pull, makes the whole run back off, even though
        // the other steps ran.
        return if (deferred) retryOrGiveUp() else Result.success()
    }

    /*
     * ── Upload ─────────────────────────────────────────────────────────────
     */

    /**
     * The upload drain. Extracted from [doWork] so it can be reached without
     * constructing a WorkManager around it.
     */
    @Suppress("ReturnCount", "CyclomaticComplexMethod", "LongMethod")
    /**
     * Loops because the queue can legitimately exceed one batch, but bounded so
     * a server that keeps answering without taking rows cannot spin a worker
     * forever.
     */
    internal suspend fun uploadAttempts(ctx: Context): SyncOutcome {
        val db = AppDatabase.get(ctx)
        val dao = db.attemptDao()
        val followupDao = db.followupDao()

        // Holds the uuids skipped for the rest of this run only: expired, skewed, sent or isolated
        // rows.
        val parked = HashSet<String>()
        var batchSize = BATCH_SIZE
        var batches = 0
        var accepted = 0
        var rejected = 0

        // At 20 rounds of up to 50 rows, one run sends at most 1000 rows. Rounds spent halving
        // also count toward the cap.
        while (batches < MAX_BATCHES_PER_RUN) {
            // A stop request ends the drain as a retry, so attemptScanCompleted stays false.
            if (isStopped) return SyncOutcome.RETRY
            batches += 1

            // Read past the rows already parked this run.
            val limit = batchSize + parked.size
            val fetched = try {
                dao.getUnsyncedBatch(limit)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Log.e(TAG, "reading the upload queue failed", t)
                return SyncOutcome.RETRY
            }

            val fresh = fetched.filterNot { it.uuid in parked }

            // Rows past the attempt cap are not uploaded again; they stay in
            // the queue and raise the undeliverable alarm.
            val expired = fresh.filter { it.attempts >= MAX_UPLOAD_ATTEMPTS }
            if (expired.isNotEmpty()) {
                sawUndeliverable = true
                parked += expired.map { it.uuid }
            }

            // A row this build cannot upload is broken input, not a broken
            // network: park it and mark it rejected once.
            val skewed = fresh.filter {
                // Rows past the cap are excluded so that expired rows are not also counted as
                // skewed.
                it.attempts < MAX_UPLOAD_ATTEMPTS && !V2Mappers.isUploadable(it)
            }
            if (skewed.isNotEmpty()) {
                sawUndeliverable = true
                parked += skewed.map { it.uuid }
                skewed.forEach { row ->
                    if (row.lastError == null) {
                        dao.markRejected(
                            uuid = row.uuid,
                            reason = Words.phrase(ctx,
                                R.string.sync_error_missing_followup,
                                R.string.t_sync_error_missing_followup,
                                listOf("callback", "follow_up", Words.cap("history")),
                            ),
                        )
                    }
                }
            }

            val batch = fresh
                .filter { it.attempts < MAX_UPLOAD_ATTEMPTS && V2Mappers.isUploadable(it) }
                .take(batchSize)

            if (batch.isNotEmpty()) {
                val payload = V2Mappers.toDtos(batch)
                when (val result = ApiClientV2.call(ctx) { it.uploadAttempts(AttemptsV2Request(payload)) }) {
                    is ApiResult.Success -> {
                        val reply = result.data
                        // Trust nothing the server echoes back that we didn't
                        // send: a buggy backend must not be able to make us
                        // forget a row.
                        val sent = batch.map { it.uuid }.toHashSet()
                        val confirmed = (reply.accepted ?: emptyList())
                            .filter { it in sent }
                        val applied = confirmed.toHashSet()
                        // A uuid listed as both accepted and rejected counts as accepted, because
                        // it is already marked synced below.
                        val refused = (reply.rejected ?: emptyList())
                            .filter { it.uuid in sent && it.uuid !in applied }

                        if (confirmed.isNotEmpty()) {
                            // Kept as synced rows: the call history and crash recovery read them,
                            // and housekeeping purges them after 30 days.
                            dao.markSynced(confirmed)
                            accepted += confirmed.size
                            // Follow-ups are settled only after the rows are marked, and only for
                            // uuids the server confirmed.
                            settleFollowups(followupDao, batch, applied)
                        }

                        refused.forEach { rejection ->
                            // A blank reason counts as no reason.
                            val reason = rejection.reason?.takeIf { it.isNotBlank() }
                                ?: ctx.getString(R.string.sync_error_no_reason)
                            dao.markRejected(
                                uuid = rejection.uuid,
                                reason = ctx.getString(R.string.sync_error_rejected, reason),
                            )
                            rejected += 1
                        }

                        // A row the server ignored is unresolved, not confirmed —
                        // an empty list for acknowledged rows must never look like
                        // success.
                        val ignored = sent - applied - refused.map { it.uuid }.toHashSet()
                        if (ignored.isNotEmpty()) {
                            dao.markFailed(
                                uuids = ignored.toList(),
                                reason = ctx.getString(R.string.sync_error_unconfirmed),
                            )
                            rejected += ignored.size
                        }
                        // Every row sent in this batch is parked, whatever its outcome. None of
                        // them is read again this run, whatever state the DAO leaves it in.
                        parked += sent
                    }

                    is ApiResult.Unauthorized -> {
                        Log.w(TAG, "session rejected, upload stopped")
                        return SyncOutcome.UNAUTHORIZED
                    }

                    is ApiResult.NetworkError -> {
                        // Offline is not a failure; retry later.
                        Log.i(TAG, "offline, will retry: ${result.cause.javaClass.simpleName}")
                        return SyncOutcome.RETRY
                    }

                    is ApiResult.HttpError -> {
                        // A transient server failure condemns the whole batch
                        // alike — halving would only hammer a struggling server.
                        if (SyncOutcome.isTransient(result.code)) {
                            Log.w(TAG, "transient server error ${result.code}, will retry")
                            return SyncOutcome.RETRY
                        }
                        // Binary-search a refused batch: halve and resend until
                        // the poison row is alone.
                        val message = result.message?.takeIf { it.isNotBlank() }
                            ?: ctx.getString(R.string.sync_error_server, result.code)
                        if (batch.size > 1) {
                            // The rows are not parked, so the next round reads the same rows again
                            // and sends only the first half. A refused 50 shrinks to 25, 12, 6, 3,
                            // then 1. A smaller batch that is accepted leaves batchSize reduced
                            // for the following rounds.
                            batchSize = batch.size / 2
                            Log.w(
                                TAG,
                                "batch of ${batch.size} refused: ${result.code} ${result.message}; " +
                                        "halving to $batchSize to isolate",
                            )
                            // Not parked and not failed: this batch is
                            // isolating a poison row, and its unsent members
                            // are presumed innocent until a batch containing
                            // them is also rejected.
                        } else {
                            // One row alone and still refused — the row itself
                            // is the problem. Record why, once, then move on.
                            Log.w(TAG, "row refused: ${result.code} ${result.message}")
                            val ids = batch.map { it.uuid }
                            dao.markFailed(ids, message)
                            rejected += ids.size
                            parked += ids
                            // The batch size goes back to full only here, once a poison row has
                            // been isolated and parked.
                            batchSize = BATCH_SIZE
                        }
                    }
                }
            } else if (fetched.size < limit) {
                // Nothing left to send and a short read: the end of the queue.
                break
            }
        }

        // This is reached only when the loop exits through the short-read break or the round cap.
        // Every early return leaves the flag false, so [report] will not lift the alarm.
        attemptScanCompleted = true
        Log.i(TAG, "upload finished: accepted=$accepted refused=$rejected rounds=$batches")
        return SyncOutcome.OK
    }

    /**
     * Only rows the server confirmed settle their follow-ups.
     */
    private suspend fun settleFollowups(
        followupDao: FollowupDao,
        batch: List<PendingAttempt>,
        applied: Set<String>,
    ) {
        // The try wraps the whole loop, so one failing row skips the follow-ups of the rows after
        // it in this batch.
        try {
            batch.forEach { attempt ->
                if (attempt.uuid in applied && attempt.followupAt != null) {
                    // Only attempts that carry a follow-up time have anything to settle.
                    followupDao.markSyncedForAttempt(attempt.uuid, attempt.followupAt)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // The attempt is already with the server; only the follow-up
            // stamp is lost.
            Log.w(TAG, "could not settle follow-ups for this batch", t)
        }
    }

    /* ── Plumbing ─────────────────────────────────────────────────────────── */

    /**
     * Runs a step that already reports its own terminal outcomes. Catches
     * everything that isn't cancellation, so a crash in one step converges to
     * "retry later" rather than killing the whole worker run.
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun runStep(step: suspend () -> SyncOutcome): SyncOutcome = try {
        step()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Log.w(TAG, "sync step failed: ${t.javaClass.simpleName}: ${t.message}")
        SyncOutcome.RETRY
    }

    /**
     * A dead session won't be healed by retrying: post the alarm and stop.
     */
    private fun sessionExpired(): Result {
        SyncNotifications.postSessionExpired(applicationContext)
        // Failure rather than retry, so WorkManager does not back off on a session that only
        // signing in can fix.
        return Result.failure()
    }

    /**
     * Posts the undeliverable notification with the count of unsent rows when
     * this run saw an undeliverable row, or lifts it after a clean, completed
     * upload scan.
     *
     * Failure here must never fail the sync: a notification that couldn't be
     * posted has cost us the alarm, not the data.
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun report(ctx: Context) {
        try {
            if (sawUndeliverable) {
                // Posted even when the backlog is zero: a delivery problem
                // doesn't need something to be waiting.
                val backlog = AppDatabase.get(ctx).attemptDao().unsyncedCount()
                // The posted count covers every unsynced row, not only the undeliverable ones.
                SyncNotifications.postUndeliverable(ctx, backlog)
                return
            }
            // Clean run AND a finished upload scan → lift the alarm. Gated on
            // scan completion so an aborted pass can't cancel an alarm nobody
            // has re-judged.
            if (attemptScanCompleted) {
                SyncNotifications.cancelUndeliverable(ctx)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "sync status notification failed: ${t.javaClass.simpleName}")
        }
    }

    /**
     * Backs off and retries, giving up to the periodic sync after
     * [MAX_RUN_ATTEMPTS] so a dead server doesn't spin this forever.
     */
    private fun retryOrGiveUp(): Result =
        if (runAttemptCount >= MAX_RUN_ATTEMPTS) {
            Log.w(TAG, "giving up after $runAttemptCount attempts; periodic sync will retry")
            Result.failure()
        } else {
            Result.retry()
        }
}
