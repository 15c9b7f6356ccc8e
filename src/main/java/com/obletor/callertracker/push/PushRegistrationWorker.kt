/*
 * Sends this phone's push token to the backend inside a single heartbeat, as background work that
 * enqueue schedules under one unique name with a network constraint and exponential backoff.
 * doWork stops early with success when nobody is signed in, after five attempts, when no token can
 * be had, or when the token is already recorded for this user. Otherwise it builds a heartbeat
 * from guarded device-state probes, calls the API and maps the result to success, retry or
 * failure. The token is recorded only on a successful call, so later runs skip the call until the
 * user or token changes.
 */
package com.obletor.callertracker.push

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.obletor.callertracker.alarm.ExactAlarms
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.ApiResult
import com.obletor.callertracker.data.remote.HeartbeatDto
import com.obletor.callertracker.data.remote.HeartbeatRequest
import com.obletor.callertracker.data.sync.SyncCursor
import com.obletor.callertracker.oem.ServiceHealth
import com.obletor.callertracker.util.TimeFmt

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Registers this phone's FCM token with the backend by sending a heartbeat
 * that carries it.
 *
 * The call is skipped when the current token is already recorded as
 * registered for the signed-in user ([Fcm.isRegistered]); the token is
 * recorded ([Fcm.markRegistered]) only after the server accepted it.
 */
class PushRegistrationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext
        val store = TokenStore.get(app)
        if (!store.isLoggedIn) {
            // Nobody is signed in: nothing to register.
            return Result.success()
        }
        // runAttemptCount is 0 on the first run, so runs 0 to 4 proceed. The sixth run returns
        // success so WorkManager drops the work instead of retrying forever.
        if (runAttemptCount >= MAX_ATTEMPTS) {
            Log.w(TAG, "giving up after $runAttemptCount tries")
            return Result.success()
        }

        // A fetch error falls back to the cached token. CancellationException is rethrown so a
        // stopped worker ends as cancelled rather than being logged as a fetch failure.
        val token = runCatching { Fcm.fetchToken(app) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrElse {
                Log.w(TAG, "token fetch failed: ${it.javaClass.simpleName}")
                null
            } ?: Fcm.cachedToken(app) // the last token FCM handed out, when a fresh one can't be had
        if (token == null) {
            // No token could be fetched; push stays off.
            Log.i(TAG, "no FCM token available; push stays off for now")
            return Result.success()
        }
        // The check takes both user id and token, so a different signed-in user or a rotated token
        // leads to a new call.
        if (Fcm.isRegistered(app, store.userId, token)) {
            return Result.success()
        }

        val requestId = UUID.randomUUID().toString()
        val heartbeat = HeartbeatDto(
            uuid = requestId,
            at = TimeFmt.toIso8601(System.currentTimeMillis()),
            monitoringActive = safeMonitoring(app),
            batteryOptimised = safeBatteryOptimised(app),
            exactAlarmsAllowed = ExactAlarms.canScheduleExact(app),
            pendingCount = safePendingCount(app),
            appVersion = "3.5.1",
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            networkType = networkType(app),
            fcmToken = token,
        )

        // Any exception other than cancellation from the call becomes a retry, which is still
        // bounded by the backoff and MAX_ATTEMPTS.
        val outcome = runCatching {
            ApiClientV2.call(app) { it.heartbeat(HeartbeatRequest(heartbeats = listOf(heartbeat))) }
        }.onFailure { if (it is CancellationException) throw it }
            .getOrElse {
                Log.e(TAG, "heartbeat threw", it)
                return Result.retry()
            }

        // Unauthorized fails with no retry. HTTP 5xx, 408 and 429 retry, so 503 is retried. Any
        // other code, such as 404, ends with success without recording the token, so a later
        // enqueue tries again.
        return when (outcome) {
            is ApiResult.Success -> {
                // The response is handed to the sync cursor before the token is recorded.
                SyncCursor.onResponse(app, outcome.data)
                // Record only after the server accepted the token.
                Fcm.markRegistered(app, store.userId, token)
                Log.i(TAG, "FCM token registered for user ${store.userId}")
                Result.success()
            }
            is ApiResult.Unauthorized -> Result.failure()
            is ApiResult.NetworkError -> Result.retry()
            is ApiResult.HttpError -> if (outcome.code >= 500 || outcome.code == 408 || outcome.code == 429) {
                Result.retry()
            } else {
                Log.w(TAG, "server refused the heartbeat (${outcome.code}): ${outcome.message}")
                Result.success()
            }
        }
    }

    // -- State probes: wrapped so a broken platform read degrades the one
    //    field it feeds instead of failing the registration. -------------

    private fun safeMonitoring(app: Context): Boolean =
        runCatching { ServiceHealth.isServiceRunning(app) }.getOrDefault(false)

    /**
     * The value is the negation of the exemption flag, so it is true when the app is not exempt
     * from battery optimisation. It is null if the snapshot throws.
     */
    private fun safeBatteryOptimised(app: Context): Boolean? =
        runCatching { !ServiceHealth.snapshot(app).ignoringBatteryOptimizations }.getOrNull()

    /**
     * A failing database read leaves the count null instead of failing the heartbeat.
     */
    private suspend fun safePendingCount(app: Context): Int? =
        runCatching { AppDatabase.get(app).attemptDao().unsyncedCount() }.getOrNull()

    /**
     * The checks run in order, so a network with both Wi-Fi and cellular transports reports
     * "wifi". No capabilities gives "none", and the result is null only when a read throws.
     */
    private fun networkType(app: Context): String? = runCatching {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }.getOrNull()

    companion object {
        private const val TAG = "PushRegistrationWorker"
        private const val WORK_NAME = "fcm_registration"
        private const val MAX_ATTEMPTS = 5
        // With exponential backoff the delays before retries are about 30 s, then 60 s, then 120
        // s.
        private const val BACKOFF_SECONDS = 30L

        /**
         * Queue a registration attempt, replacing any pending one.
         */
        fun enqueue(context: Context) {
            // REPLACE cancels any pending or running work under WORK_NAME before queuing this
            // request. A failure to enqueue is only logged.
            runCatching {
                val work = OneTimeWorkRequest.Builder(PushRegistrationWorker::class.java)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SECONDS, TimeUnit.SECONDS)
                    .addTag(TAG)
                    .build()
                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, work)
            }.onFailure { Log.w(TAG, "could not enqueue registration: ${it.javaClass.simpleName}") }
        }
    }
}
