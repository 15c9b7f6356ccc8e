package com.obletor.callertracker.sync

import android.content.Context
import android.os.Build
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.obletor.callertracker.data.wipe.DeadManScheduler

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Schedules the upload work through WorkManager: a one-time drain by the
 * [SyncWorker] (optionally expedited), a ~15-minute [PeriodicTrigger], and
 * their cancellation on sign-out.
 *
 * WorkManager failures are caught and logged, never thrown into the caller.
 */
object SyncScheduler {
    private const val TAG = "SyncScheduler"
    const val TAG_SYNC = "caller_tracker_sync"
    const val WORK_UPLOAD_PERIODIC = "caller_tracker_upload_periodic"
    /**
     * One unique name shared by the enqueue, the sign-out cancel and observeUploadWork, so all
     * three must keep using this constant.
     */
    const val WORK_UPLOAD_NOW = "sync_attempts_now"
    private const val PERIOD_MINUTES = 15L
    private const val BACKOFF_SECONDS = 30L

    /**
     * Application-scope owner of the sign-out notification-teardown coroutine.
     * A `SupervisorJob` keeps a failure in one teardown job from cancelling the
     * scope for a later one.
     */
    private val teardown = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Uploads only need a connected network. */
    private fun getConstraints(): Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * Enqueues a non-expedited one-time upload drain. Returns whether the enqueue
     * went through. Exposed via `@JvmStatic` so Java callers keep
     * `SyncScheduler.syncNow(context)`.
     */
    @JvmStatic
    @JvmName("syncNow")
    fun syncNow(context: Context): Boolean = enqueueSync(context, expediteUse = false)

    /**
     * Like [syncNow], but the drain is requested as expedited where
     * [expeditedAllowed] permits it; out of quota it runs as a normal request.
     */
    @JvmStatic
    @JvmName("syncNowExpedited")
    fun syncNowExpedited(context: Context): Boolean = enqueueSync(context, expediteUse = expeditedAllowed(Build.VERSION.SDK_INT))

    private fun enqueueSync(
        context: Context,
        expediteUse: Boolean,
    ): Boolean {
        val builder =
            OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(getConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SECONDS, TimeUnit.SECONDS)
                .addTag(TAG_SYNC)
        if (expediteUse) {
            // When the app's expedited quota is used up, the request is still enqueued and runs as
            // ordinary work instead of being rejected.
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }
        val req = builder.build()
        // True only means the enqueue call did not throw. It says nothing about whether the upload
        // ran or succeeded.
        return withWorkManager(context) { wm ->
            wm.enqueueUniqueWork(WORK_UPLOAD_NOW, ExistingWorkPolicy.APPEND_OR_REPLACE, req)
            Log.i(TAG, if (expediteUse) "expedited upload enqueued" else "one-time upload enqueued")
        }
    }

    /**
     * (Re)enqueue the ~15-minute upload trigger, then re-prime
     * [DeadManScheduler]'s alarm.
     */
    @JvmStatic
    fun ensurePeriodic(context: Context) {
        val req =
            PeriodicWorkRequest.Builder(PeriodicTrigger::class.java, PERIOD_MINUTES, TimeUnit.MINUTES)
                .setConstraints(getConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SECONDS, TimeUnit.SECONDS)
                .addTag(TAG_SYNC)
                .build()
        withWorkManager(context) { wm ->
            // KEEP: if the trigger is already enqueued, do not reset its
            // phase on every call — only ensure it exists.
            wm.enqueueUniquePeriodicWork(WORK_UPLOAD_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req)
        }
        // Runs even when the enqueue above failed, because withWorkManager swallows the error.
        DeadManScheduler.ensure(context)
    }

    /**
     * Lifecycle hook called when sign-in succeeds: clear any lingering
     * `session_expired` notification, make sure the periodic upload trigger
     * exists, then kick one immediate drain so a backlog that built up
     * signed-out starts flushing without waiting on the first 15-minute tick.
     */
    @JvmStatic
    fun onSignedIn(context: Context) {
        SyncNotifications.cancelSessionExpired(context)
        ensurePeriodic(context)
        syncNow(context)
    }

    /**
     * Lifecycle hook called when the user signs out. Cancels the queued upload
     * work and the dead-man alarm, then drops the sync notifications on a
     * background coroutine.
     */
    @JvmStatic
    fun onSignedOut(context: Context) {
        // The coroutine below keeps this context after the call returns, so the application
        // context is used rather than the caller's.
        val appContext = context.applicationContext
        withWorkManager(appContext) { wm ->
            wm.cancelUniqueWork(WORK_UPLOAD_NOW)
            wm.cancelUniqueWork(WORK_UPLOAD_PERIODIC)
            Log.i(TAG, "sync cancelled on sign-out")
        }
        // Still runs when the WorkManager cancellation above threw.
        DeadManScheduler.cancel(appContext)
        // Notification teardown runs off the calling thread.
        teardown.launch {
            SyncNotifications.cancelAll(appContext, CrashRecovery.promptedCallIds(appContext))
        }
    }

    /**
     * Live work infos of the one-time upload enqueued under [WORK_UPLOAD_NOW].
     * Null when WorkManager is unavailable.
     */
    @JvmStatic
    @JvmName("observeUploadWork")
    fun observeUploadWork(context: Context): LiveData<List<WorkInfo>>? =
        try {
            WorkManager.getInstance(context.applicationContext)
                .getWorkInfosForUniqueWorkLiveData(WORK_UPLOAD_NOW)
        } catch (t: Throwable) {
            Log.w(TAG, "observeUploadWork unavailable: ${t.javaClass.simpleName}")
            null
        }

    /** True when the observed work list contains a [WorkInfo.State.RUNNING] member. */
    @JvmStatic
    @JvmName("isRunning")
    fun isRunning(infos: List<WorkInfo>?): Boolean = infos?.any { it.state == WorkInfo.State.RUNNING } == true

    /**
     * Runs [block] against the WorkManager instance; any [Throwable] is logged
     * and yields false.
     */
    @Suppress("TooGenericExceptionCaught")
    private inline fun withWorkManager(
        context: Context,
        block: (WorkManager) -> Unit,
    ): Boolean =
        try {
            // getInstance throws when WorkManager is not initialised. That case lands in the same
            // catch as a failure inside block.
            block(WorkManager.getInstance(context.applicationContext))
            true
        } catch (t: Throwable) {
            Log.w(TAG, "scheduling skipped: ${t.javaClass.simpleName}: ${t.message}")
            false
        }

    /**
     * The expedited-work gate: expedited requests are only made on API 31
     * ([Build.VERSION_CODES.S]) and above.
     */
    @JvmStatic
    fun expeditedAllowed(sdkInt: Int): Boolean = sdkInt >= Build.VERSION_CODES.S

    /** Periodic trigger worker: just enqueues a one-shot [SyncWorker]. */
    class PeriodicTrigger(
        appContext: Context,
        params: WorkerParameters,
    ) : Worker(appContext, params) {
        override fun doWork(): Result {
            // The result of syncNow is ignored and the trigger always succeeds. A failed enqueue
            // is retried at the next period, and upload retries come from the one-time request's
            // backoff.
            syncNow(applicationContext)
            return Result.success()
        }
    }
}
