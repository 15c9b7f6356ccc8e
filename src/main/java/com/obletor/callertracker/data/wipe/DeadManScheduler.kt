/*
 * Registers DeadManWorker as a single named WorkManager job that repeats every PERIOD_HOURS, and
 * cancels it by the same name. Both methods use the application context. If WorkManager throws,
 * for example because it is not initialized, the error is logged and not rethrown.
 */
package com.obletor.callertracker.data.wipe

import android.content.Context
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

// Schedules the periodic dead-man check
object DeadManScheduler {
    const val WORK_DEAD_MAN = "caller_tracker_dead_man_check"
    const val PERIOD_HOURS = 6L
    private const val TAG = "DeadManScheduler"

    @JvmStatic
    fun ensure(context: Context) {
        val request = PeriodicWorkRequest.Builder(DeadManWorker::class.java, PERIOD_HOURS, TimeUnit.HOURS).build()
        // With the KEEP policy, calling this again while the work is already enqueued leaves the
        // existing schedule and its timing untouched instead of restarting it.
        runCatching {
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(WORK_DEAD_MAN, ExistingPeriodicWorkPolicy.KEEP, request)
        }.onFailure { Log.w(TAG, "scheduling skipped: ${it.javaClass.simpleName}: ${it.message}") }
    }

    @JvmStatic
    fun cancel(context: Context) {
        runCatching {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_DEAD_MAN)
        }.onFailure { Log.w(TAG, "cancel skipped: ${it.javaClass.simpleName}: ${it.message}") }
    }
}
