package com.obletor.callertracker.data.wipe

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.obletor.callertracker.data.TokenStore

/**
 * Background check that asks [DeadMan.enforce] whether the dead-man window has expired and,
 * if it has, lets it wipe the device.
 *
 * Does nothing while the phone is signed out.
 */
class DeadManWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {

        // Always reports success: a failed check is only logged, never handed to WorkManager
        // as a failure.
        runCatching {
            if (!TokenStore.get(applicationContext).isLoggedIn) {
                Log.i(TAG, "not signed in; nothing to check")
                // Because runCatching is inline, this returns from doWork itself, so the log below
                // and onFailure are both skipped.
                return Result.success()
            }

            // Whatever enforce throws is caught below and logged, and the worker still reports
            // success.
            val wiped = DeadMan.enforce(applicationContext)
            Log.i(TAG, if (wiped) "dead-man window expired; device wiped" else "inside the window")
        }.onFailure { t ->
            Log.w(TAG, "check failed: ${t.javaClass.simpleName}: ${t.message}")
        }
        return Result.success()
    }

    private companion object {
        const val TAG = "DeadManWorker"
    }
}
