package com.obletor.callertracker.notifications

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.ApiResult
import com.obletor.callertracker.data.remote.FollowupSnoozeDto
import com.obletor.callertracker.data.remote.FollowupSnoozeRequest
import com.obletor.callertracker.sync.SyncOutcome
import com.obletor.callertracker.util.TimeFmt
import java.util.concurrent.TimeUnit

/**
 * Tells the server that a follow-up was snoozed on this device
 * (`followup_snooze.php`), so its due time moves there too. Once the server
 * accepts the snooze the local row counts as uploaded again.
 */
class FollowupSnoozeWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // Nothing to upload against; not a failure worth retrying.
        if (!TokenStore.get(ctx).isLoggedIn) return Result.success()
        val followupId = inputData.getString(KEY_FOLLOWUP_ID) ?: return Result.success()
        val dao = AppDatabase.get(ctx).followupDao()
        val followup = dao.getById(followupId)
        val snooze = FollowupSnoozeDto(
            // The request id stays the same across retries, so the server can drop a repeat.
            uuid = id.toString(),
            followupUuid = followupId,
            followupId = followup?.serverId,
            leadId = followup?.leadId,
            snoozeMinutes = inputData.getInt(KEY_MINUTES, 0),
            newDueAt = TimeFmt.toIso8601(inputData.getLong(KEY_NEW_DUE_AT, 0L)),
        )
        val result = ApiClientV2.call(ctx) { it.followupSnooze(FollowupSnoozeRequest(listOf(snooze))) }
        return when (SyncOutcome.of(result)) {
            SyncOutcome.OK -> {
                if (result is ApiResult.Success && snooze.uuid in result.data.accepted.orEmpty()) {
                    dao.markSynced(listOf(followupId))
                } else {
                    Log.w(TAG, "snooze of $followupId not accepted")
                }
                Result.success()
            }
            SyncOutcome.UNAUTHORIZED -> Result.failure()
            SyncOutcome.RETRY -> Result.retry()
        }
    }

    companion object {
        private const val TAG = "FollowupSnoozeWorker"
        private const val KEY_FOLLOWUP_ID = "followup_id"
        private const val KEY_NEW_DUE_AT = "new_due_at"
        private const val KEY_MINUTES = "snooze_minutes"

        /**
         * Queue the upload of one snooze. A newer snooze of the same follow-up
         * replaces one still queued. Never throws.
         */
        fun enqueue(context: Context, followupId: String, newDueAt: Long, minutes: Int) {
            try {
                val request = OneTimeWorkRequestBuilder<FollowupSnoozeWorker>()
                    .setInputData(
                        workDataOf(KEY_FOLLOWUP_ID to followupId, KEY_NEW_DUE_AT to newDueAt, KEY_MINUTES to minutes),
                    )
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build()
                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniqueWork("followup_snooze:$followupId", ExistingWorkPolicy.REPLACE, request)
            } catch (t: Throwable) {
                Log.w(TAG, "could not enqueue the snooze upload: ${t.javaClass.simpleName}")
            }
        }
    }
}
