package com.obletor.callertracker.ui.disposition

import android.content.Context
import android.util.Log

import com.obletor.callertracker.alarm.ExactAlarms
import com.obletor.callertracker.alarm.FollowupAlarms
import com.obletor.callertracker.data.local.FollowupEntity

/**
 * Arms the alarm for a new or rescheduled follow-up and reports which kind of alarm it got.
 */
object FollowupAlarmBridge {

    private const val TAG = "FollowupAlarmBridge"

    enum class Result {
        /** Armed to the exact minute. */
        EXACT,
        /** Exact alarms are not permitted, so the reminder may arrive late. */
        INEXACT,
        /** Not armed. */
        FAILED,
    }

    /**
     * Arm the reminder for [followup] and say how well. Never throws: any failure is logged
     * and reported as [Result.FAILED].
     */
    fun schedule(context: Context, followup: FollowupEntity): Result {
        return try {
            when {
                // A false result counts as inexact only when exact alarms are not permitted;
                // otherwise it is FAILED.
                FollowupAlarms.schedule(context, followup) -> Result.EXACT

                !ExactAlarms.canScheduleExact(context) -> Result.INEXACT

                else -> Result.FAILED
            }
        } catch (throwable: Throwable) {
            // Catch Throwable, not Exception: nothing may escape this boundary.
            Log.e(TAG, "Could not arm the reminder for ${followup.id}", throwable)
            // Callers always get a Result, so they can report the outcome without a try/catch of
            // their own.
            Result.FAILED
        }
    }
}
