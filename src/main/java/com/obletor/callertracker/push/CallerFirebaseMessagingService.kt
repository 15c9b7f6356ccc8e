package com.obletor.callertracker.push

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obletor.callertracker.R
import com.obletor.callertracker.alarm.FollowupAlarms
import com.obletor.callertracker.alarm.FollowupNotifier
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.NotificationEntity
import com.obletor.callertracker.notifications.NotificationCenter
import com.obletor.callertracker.sync.SyncScheduler
import com.obletor.callertracker.util.TimeFmt
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Receives the server's FCM pushes.
 *
 * The messages are handled by type:
 *
 *  * `wipe`        — handed to [PushHooks.onWipe]. Handled before everything else,
 *                    even when nobody is signed in.
 *  * `sync`, `sync_now` — start a sync.
 *  * everything else (`followup_due`, `lead_assigned`, `target`, `announcement`,
 *    `system`…)    — recorded as a row for the in-app list and shown as a
 *                    notification.
 *
 * Best-effort: `onMessageReceived` never throws, and handling is bounded by a timeout.
 */
class CallerFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        handleToken(token)
    }

    private fun handleToken(token: String) {
        Log.i(TAG, "FCM token refreshed")
        // Only the exception class is logged, never the token, and a failure here never reaches
        // FCM.
        runCatching { PushRegistrar.onNewToken(applicationContext, token) }
            .onFailure { Log.w(TAG, "could not handle the new token: ${it.javaClass.simpleName}") }
    }

    /**
     * FCM dropped messages queued for this device; a sync recovers what they carried.
     */
    override fun onDeletedMessages() {
        Log.w(TAG, "FCM dropped queued messages; falling back to a delta sync")
        safeSync()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val appContext = applicationContext
        // Trimmed, so " wipe " still wipes. A missing or blank type is not defaulted here;
        // handle() does that.
        val type = message.data["type"]?.trim()

        // Wipe first, regardless of sign-in state. Bounded like the rest.
        if (type == "wipe") {
            Log.w(TAG, "push: wipe")
            try {
                runBlocking {
                    withTimeout(HANDLE_TIMEOUT_MILLIS) { PushHooks.onWipe(appContext) }
                }
            } catch (ex: Throwable) {
                Log.e(TAG, "push wipe failed: ${ex.javaClass.simpleName}")
            }
            return
        }

        // Nobody is signed in: the push is ignored.
        if (!TokenStore.get(appContext).isLoggedIn) {
            Log.i(TAG, "push ignored: nobody is signed in")
            return
        }

        try {
            // Blocks the service callback until handling finishes or the timeout cancels it. The
            // timeout can only interrupt handling at a suspension point.
            runBlocking {
                withTimeout(HANDLE_TIMEOUT_MILLIS) { handle(message) }
            }
        } catch (ex: TimeoutCancellationException) {
            // Whatever the push carried comes with the next delta sync.
            Log.w(TAG, "push handling timed out; delta sync will deliver it")
        } catch (ex: Throwable) {
            Log.e(TAG, "push handling failed", ex)
        }
    }

    private suspend fun handle(message: RemoteMessage) {
        val context = applicationContext
        val data = message.data
        // A missing or blank type is treated as "system", so it still gets recorded and shown.
        val type = data["type"]?.trim()?.ifEmpty { null } ?: "system"

        if (type == TYPE_SYNC) {
            safeSync()
            return
        }

        if (type == "sync_now") {
            // If the hook throws, a plain sync is enqueued instead, so the request is not lost.
            runCatching { PushHooks.onSyncNow(context) }
                .onFailure {
                    Log.w(TAG, "sync_now hook failed: ${it.javaClass.simpleName}")
                    safeSync()
                }
            return
        }

        // Prefer `followup_uuid`, fall back to `followup_id`.
        val followupUuid = data["followup_uuid"]?.trim()?.ifEmpty { null }
            ?: data["followup_id"]?.trim()?.ifEmpty { null }
        // A missing or non-numeric lead_id becomes null rather than failing the push.
        val leadId = data["lead_id"]?.trim()?.toLongOrNull()

        // Row id precedence: the follow-up's id, then the server's uuid, then the FCM message id,
        // then the current time. Every push for one follow-up derives its id from the same uuid.
        val rowId = when {
            followupUuid != null -> NotificationCenter.followupRowId(followupUuid)
            !data["uuid"].isNullOrBlank() -> data["uuid"]!!.trim()
            !message.messageId.isNullOrBlank() -> "fcm:${message.messageId}"
            else -> "fcm:${System.currentTimeMillis()}"
        }

        val title = data["title"]?.trim()?.ifEmpty { null }
            ?: message.notification?.title?.trim()?.ifEmpty { null }
            ?: defaultTitle(type)
        val body = data["body"]?.trim()?.ifEmpty { null }
            ?: message.notification?.body?.trim()?.ifEmpty { null }

        // Time comes from created_at, then the FCM send time if positive, then the current time.
        // An unparseable created_at falls through.
        val createdAt = TimeFmt.parseIso8601OrNull(data["created_at"])
            ?: message.sentTime.takeIf { it > 0 }
            ?: System.currentTimeMillis()

        // A missing or non-numeric id leaves serverId null, e.g. "abc" → null.
        val idRaw = data["id"]?.trim()
        val serverId = idRaw?.toLongOrNull()

        val entity = NotificationEntity(
            rowId,
            serverId,
            type,
            title,
            body,
            leadId,
            followupUuid,
            createdAt,
            null,
            false,
            0L,
        )
        // Recorded before anything is shown or synced, so the in-app list gets the row even if
        // posting fails or the type is unknown.
        NotificationCenter.record(context, entity)

        when (type) {
            "followup_due" -> handleFollowupDue(entity, followupUuid)

            "lead_assigned" -> {
                FollowupNotifier.postUpdate(context, entity)
                safeSync()
            }

            "system",
            "target",
            "announcement" -> FollowupNotifier.postUpdate(context, entity)

            else -> {
                // A type the app does not know yet. Treat it as generic rather than
                // dropping it — it is already in the list.
                Log.i(TAG, "unknown push type '$type'; showing it generically")
                FollowupNotifier.postUpdate(context, entity)
            }
        }
    }

    /**
     * Resolves the follow-up and its lead locally and shows a reminder. Falls back to
     * a generic note and a sync when the follow-up is unknown, unreadable or no
     * longer pending.
     */
    private suspend fun handleFollowupDue(row: NotificationEntity, followupUuid: String?) {
        val context = applicationContext
        if (followupUuid == null) {
            FollowupNotifier.postUpdate(context, row)
            safeSync()
            return
        }
        val db = AppDatabase.get(context)
        // A read failure is handled exactly like a follow-up that is not stored locally.
        val followup = runCatching { db.followupDao().getById(followupUuid) }
            .onFailure {
                Log.w(TAG, "could not read follow-up $followupUuid: ${it.javaClass.simpleName}")
            }
            .getOrNull()

        if (followup == null || followup.status != "pending") {
            // Missing or no longer pending: there is nothing to remind about.
            FollowupNotifier.postUpdate(context, row)
            safeSync()
            return
        }
        // A lead that can't be read only leaves lead null. The reminder is still posted.
        val lead = runCatching { db.leadDao().getById(followup.leadId) }.getOrNull()
        // The recorded row's id is passed along with the reminder.
        FollowupNotifier.postFollowup(context, followup, lead, row.id)

        // Re-plan the local follow-up alarms.
        FollowupAlarms.requestReschedule(context)
    }

    private fun defaultTitle(type: String): String =
        if (type == "followup_due") getString(R.string.notif_followup_public)
        else getString(R.string.app_name)

    /**
     * Never throws, so it can be used as a fallback inside catch paths.
     */
    private fun safeSync() {
        runCatching { SyncScheduler.syncNow(applicationContext) }
            .onFailure { Log.w(TAG, "could not enqueue a sync: ${it.javaClass.simpleName}") }
    }

    private companion object {
        const val TAG = "CallerFcmService"

        /** Push type that asks for a delta sync. */
        const val TYPE_SYNC = "sync"

        /** Upper bound on the time spent handling one push. */
        const val HANDLE_TIMEOUT_MILLIS = 10_000L
    }
}
