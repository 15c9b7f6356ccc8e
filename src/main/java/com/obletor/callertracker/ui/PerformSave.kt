/*
 * Writes the call outcome in one database transaction, then schedules the follow-up alarm if there
 * is one, and reports the result as a SaveOutcome.
 */
package com.obletor.callertracker.ui

import androidx.room.withTransaction
import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.ui.disposition.FollowupAlarmBridge

internal suspend fun performSave(activity: DispositionActivity, followup: FollowupEntity?, attempt: PendingAttempt, finalStatusAnswer: String?, record: DispositionActivity.CallRecord): DispositionActivity.SaveOutcome {
    return try {
        activity.db.withTransaction {
            saveTransaction(activity, attempt, followup, finalStatusAnswer, record)
        }
        // This runs only after the transaction commits, so no alarm is set for rolled-back rows.
        val scheduleResult = followup?.let {
            FollowupAlarmBridge.schedule(activity.applicationContext, it)
        }
        DispositionActivity.SaveOutcome(null, scheduleResult)
    } catch (e: Throwable) {
        DispositionActivity.SaveOutcome(e, null)
    }
}
