package com.obletor.callertracker.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.obletor.callertracker.data.ActivityType
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.notifications.NotificationCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives the alarms [FollowupAlarms] arms:
 *
 *  - `FOLLOWUP_DUE` (15 minutes ahead of the due time) — records the reminder
 *    in the notification centre, posts the reminder card, logs the activity,
 *    notes the follow-up as reminded and arms its due-time prompt.
 *  - `FOLLOWUP_NOW` (at the due time) — posts the "call now" card, unless the
 *    follow-up was resolved or snoozed past it meanwhile.
 *
 * A follow-up that is gone or no longer pending rings nothing.
 */
class FollowupAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val action = intent.action
        val followupId = intent.getStringExtra(FollowupAlarms.EXTRA_FOLLOWUP_ID)
        if (followupId.isNullOrBlank() ||
            (action != FollowupAlarms.ACTION_FOLLOWUP_DUE && action != FollowupAlarms.ACTION_FOLLOWUP_NOW)
        ) {
            Log.w(TAG, "ignored alarm $action without a follow-up")
            return
        }
        // goAsync keeps the broadcast open while the database is read; finish() always runs.
        val pending = goAsync()
        SCOPE.launch {
            try {
                if (action == FollowupAlarms.ACTION_FOLLOWUP_NOW) promptNow(app, followupId) else remind(app, followupId)
            } catch (e: Throwable) {
                Log.e(TAG, "alarm $action for $followupId failed", e)
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun remind(app: Context, followupId: String) {
        val db = AppDatabase.get(app)
        val followup = db.followupDao().getById(followupId)
        if (followup == null || followup.status != "pending") return
        // A rebuild re-arms rows already reminded; one reminder per due time (a snooze moves the
        // due time, so the snoozed row rings again).
        val remindedAt = followup.remindedAt
        if (remindedAt != null && remindedAt >= ExactAlarms.alarmTimeFor(followup.dueAt)) return
        val lead = db.leadDao().getById(followup.leadId)
        val rowId = NotificationCenter.recordFollowupDue(app, followup, lead)
        FollowupNotifier.postFollowup(app, followup, lead, rowId)
        NotificationCenter.logActivity(app, ActivityType.ALARM_FIRED, followup.leadId, mapOf("followup_id" to followupId))
        val now = System.currentTimeMillis()
        db.followupDao().markReminded(followupId, now)
        FollowupAlarms.armDueNow(app, followup.copy(remindedAt = now))
    }

    private suspend fun promptNow(app: Context, followupId: String) {
        val db = AppDatabase.get(app)
        val followup = db.followupDao().getById(followupId) ?: return
        // Snoozed past this prompt, or resolved: nothing is due now.
        if (followup.status != "pending" || followup.dueAt > System.currentTimeMillis()) return
        FollowupNotifier.postCallNow(app, followup, db.leadDao().getById(followup.leadId))
    }

    private companion object {
        const val TAG = "FollowupAlarmReceiver"

        /** Process-wide scope for the receiver's `goAsync()` work. */
        val SCOPE = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
