package com.obletor.callertracker.notifications

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obletor.callertracker.alarm.FollowupNotifier
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Periodic background check — runs only when the user is logged in. Between
 * 10a–7p on Mon–Sat it counts the leads that still have no call and posts a
 * single notification nudging the user to call them. The database and notify
 * step is guarded so a failure there never fails the worker.
 */
class UncalledLeadsWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext

        // Only for a logged-in user; otherwise skip and stay silent.
        if (!TokenStore.get(ctx).isLoggedIn) return Result.success()

        // Gate to the reminder window: Mon–Sat, 10a–7p.
        val cal = Calendar.getInstance()
        // HOUR_OF_DAY is 0–23 in the device's default time zone, so the window follows local
        // wall-clock time.
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        // Sunday skips the check entirely. Calendar.getInstance() uses the default locale, but
        // DAY_OF_WEEK constants do not depend on it.
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) return Result.success()
        // END_HOUR is exclusive, so 18:59 still qualifies and 19:00 does not. With a 2h period, a
        // run can land anywhere in the window or miss it.
        if (hour < START_HOUR || hour >= END_HOUR) return Result.success()

        try {
            // A count of zero posts nothing, so the user only hears about leads that actually need
            // a call.
            val count = AppDatabase.get(ctx).leadDao().countUncalled()
            if (count > 0) FollowupNotifier.postUncalledNudge(ctx, count)
        } catch (t: Throwable) {
            Log.w(TAG, "nudge check failed: ${t.javaClass.simpleName}")
            // Swallowed — a DB/notify failure must not fail the worker or
            // trigger retries that spam the user.
        }
        // Every path returns success, including skipped runs. Without it WorkManager would apply
        // retry backoff instead of waiting for the next period.
        return Result.success()
    }

    companion object {
        private const val TAG = "UncalledLeadsWorker"
        private const val UNIQUE = "uncalled-leads-nudge"
        private const val START_HOUR = 10   // 10:00 a.m.
        private const val END_HOUR = 19     // 7:00 p.m. (exclusive)

        /** Ensure the 2h periodic check is scheduled (idempotent, KEEP). Individually guarded. */
        fun ensureScheduled(context: Context) {
            try {
                // KEEP leaves an existing job with this name untouched, so calling this on every
                // start never resets the 2h clock. A changed interval does not reach an
                // already-scheduled job.
                WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                    UNIQUE,
                    ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequestBuilder<UncalledLeadsWorker>(2, TimeUnit.HOURS).build(),
                )
            } catch (t: Throwable) {
                Log.w(TAG, "could not schedule: ${t.javaClass.simpleName}")
            }
        }
    }
}
