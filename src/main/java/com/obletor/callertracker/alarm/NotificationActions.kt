package com.obletor.callertracker.alarm

import android.content.Context
import android.content.Intent
import com.obletor.callertracker.ui.notifications.NotificationCenterActivity

/**
 * The wire contract of the follow-up notification's action PendingIntents: the
 * action and extra names. Kept in one file so the builder that attaches the
 * actions and the receiver that consumes them share one definition.
 */
object NotificationActions {

    /** Extra carrying the follow-up being snoozed. */
    const val EXTRA_FOLLOWUP_ID = "followup_id"
    /** Extra carrying the minutes to push the follow-up out. */
    const val EXTRA_SNOOZE_MINUTES = "snooze_minutes"

    /** Extra carrying the local notification-centre row key. */
    const val EXTRA_NOTIFICATION_ROW_ID = "notification_row_id"

    /** The receiver action that reschedules a reminder. */
    const val ACTION_SNOOZE = "com.obletor.callertracker.action.SNOOZE_FOLLOWUP"
    /** The receiver action that flips a centre row to read. */
    const val ACTION_MARK_READ = "com.obletor.callertracker.action.MARK_NOTIFICATION_READ"

    /** Intent for the in-app notification centre. */
    fun notificationCentreIntent(context: Context): Intent =
        Intent(context.applicationContext, NotificationCenterActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
}
