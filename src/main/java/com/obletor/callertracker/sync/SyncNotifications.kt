package com.obletor.callertracker.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obletor.callertracker.R
import com.obletor.callertracker.ui.LoginActivity

/**
 * The notifications the sync engine can raise.
 *
 *  - [postSessionExpired] — the session is gone; the user has to log in again.
 *  - [postUndeliverable]  — rows that are stuck and not syncing.
 *  - [postRecoveryPrompt] — a call that can be recovered; tapping opens the given intent.
 *
 * Posting never throws: failures are logged and the notification is skipped.
 */
object SyncNotifications {

    private const val TAG = "SyncNotifications"

    private const val CHANNEL_ALERT = "call_prompt"

    private const val ID_SESSION_EXPIRED = 4001
    private const val ID_UNDELIVERABLE = 4002
    private const val ID_RECOVERY_BASE = 4100
    /**
     * A non-negative call id maps into 4100..4599, e.g. 1234 gives 4334. Ids 234 and 734 share a
     * slot, so the later prompt replaces the earlier.
     */
    private const val ID_RECOVERY_SPAN = 500 // ids 4100..4599, cycling

    // Request codes for the content PendingIntents are offset from the notification id.
    private const val REQUEST_CODE_BASE = 50_000

    /** Session is gone; the notification opens the login screen. */
    fun postSessionExpired(context: Context) {
        // CLEAR_TASK drops the existing task, so only the login screen remains after the tap.
        // NEW_TASK is needed when starting outside an activity.
        val tap = Intent(context.applicationContext, LoginActivity::class.java)
            .putExtra("force_login", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        notify(
            context = context,
            id = ID_SESSION_EXPIRED,
            title = context.getString(R.string.notif_session_expired_title),
            text = context.getString(R.string.notif_session_expired_text),
            intent = tap,
            channelId = CHANNEL_ALERT,
            priority = NotificationCompat.PRIORITY_HIGH,
            category = NotificationCompat.CATEGORY_ERROR,
        )
    }

    fun cancelSessionExpired(context: Context) = cancel(context, ID_SESSION_EXPIRED)

    /** [pendingCount] is the number of rows that are not syncing. */
    fun postUndeliverable(context: Context, pendingCount: Int) {
        // The count is passed twice: once to pick the plural form and once as the format argument.
        val text = context.resources.getQuantityString(
            R.plurals.notif_sync_stuck_text, pendingCount, pendingCount,
        )
        // There is no tap action, and it posts on the default "sync" channel.
        notify(
            context = context,
            id = ID_UNDELIVERABLE,
            title = context.getString(R.string.notif_sync_stuck_title),
            text = text,
            intent = null,
        )
    }

    fun cancelUndeliverable(context: Context) = cancel(context, ID_UNDELIVERABLE)

    /** Offers recovery of a pending call; tapping the notification opens [launchIntent]. */
    fun postRecoveryPrompt(context: Context, pendingCallId: Long, who: String, launchIntent: Intent) {
        val id = recoveryId(pendingCallId)
        notify(
            context = context,
            id = id,
            title = context.getString(R.string.notif_recovery_title),
            text = context.getString(R.string.notif_recovery_text, who),
            intent = launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            ),
            channelId = CHANNEL_ALERT,
            priority = NotificationCompat.PRIORITY_HIGH,
            category = NotificationCompat.CATEGORY_CALL,
            autoCancel = true,
        )
    }

    /** Clear every notification this engine owns. */
    fun cancelAll(context: Context, promptedCallIds: Collection<Long> = emptyList()) {
        cancel(context, ID_SESSION_EXPIRED)
        cancel(context, ID_UNDELIVERABLE)
        // Recovery prompts are cleared only for the ids given. Because slots are shared, this can
        // also clear another call's prompt in the same slot.
        promptedCallIds.forEach { cancel(context, recoveryId(it)) }
    }

    private fun recoveryId(pendingCallId: Long): Int =
        ID_RECOVERY_BASE + (pendingCallId % ID_RECOVERY_SPAN).toInt()

    private fun notify(
        context: Context,
        id: Int,
        title: String,
        text: String,
        intent: Intent?,
        channelId: String = "sync",
        priority: Int = NotificationCompat.PRIORITY_DEFAULT,
        category: String = NotificationCompat.CATEGORY_STATUS,
        autoCancel: Boolean = true,
    ) {
        val app = context.applicationContext
        try {
            val nm = NotificationManagerCompat.from(app)
            // A skipped notification is not queued for later.
            if (!nm.areNotificationsEnabled()) {
                Log.i(TAG, "notifications disabled; skipping notification $id")
                return
            }
            ensureSyncChannel(app)
            val channel = resolveChannel(app, channelId)

            val builder = NotificationCompat.Builder(app, channel)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(priority)
                .setCategory(category)
                .setAutoCancel(autoCancel)
                .setOnlyAlertOnce(true)

            if (intent != null) {
                builder.setContentIntent(
                    PendingIntent.getActivity(
                        app,
                        REQUEST_CODE_BASE + id,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
            }
            nm.notify(id, builder.build())
        } catch (e: SecurityException) {
            Log.w(TAG, "notification $id denied: ${e.message}")
        } catch (t: Throwable) {
            // A notification problem must never propagate to the caller.
            Log.w(TAG, "notification $id failed: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /** Creates the "sync" channel; an existing channel keeps the user's settings. */
    private fun ensureSyncChannel(app: Context) {
        val channel = NotificationChannel(
            "sync", app.getString(R.string.notif_channel_sync_name), NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = app.getString(R.string.notif_channel_sync_desc) }
        app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Returns [channelId] if that channel exists, otherwise falls back to the "sync" channel.
     */
    private fun resolveChannel(app: Context, channelId: String): String {
        // "sync" is assumed to exist and is never looked up.
        if (channelId == "sync") return channelId
        return try {
            // Any failure here, including on releases without channels, falls back to "sync".
            val exists = app.getSystemService(NotificationManager::class.java)
                ?.getNotificationChannel(channelId) != null
            // Android 8.0 and later drop a notification posted to a channel that does not exist.
            // Falling back keeps it visible, though not with the alert channel's settings.
            if (exists) channelId else "sync".also {
                Log.w(TAG, "channel $channelId missing; posting quietly on sync channel")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "channel lookup failed: ${t.javaClass.simpleName}: ${t.message}")
            "sync"
        }
    }

    private fun cancel(context: Context, id: Int) {
        try {
            NotificationManagerCompat.from(context.applicationContext).cancel(id)
        } catch (t: Throwable) {
            Log.w(TAG, "cancel $id failed: ${t.message}")
        }
    }
}
