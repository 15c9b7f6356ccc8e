package com.obletor.callertracker.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.obletor.callertracker.R
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.notifications.FollowupSnoozeWorker
import com.obletor.callertracker.notifications.NotificationCenter
import com.obletor.callertracker.ui.terminology.Words
import com.obletor.callertracker.util.TimeFmt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles the follow-up notification's actions:
 *
 *  - `SNOOZE_FOLLOWUP` — moves the follow-up's due time out by the chosen
 *    number of minutes, re-arms its alarm at the new time, flags the
 *    notification's in-app rows as read, and tells the user when it will fire
 *    again.
 *  - `MARK_NOTIFICATION_READ` — flags the given in-app notification row as
 *    read.
 *  - Everything else is ignored.
 */
class FollowupActionReceiver : BroadcastReceiver() {

    @Suppress("TooGenericExceptionCaught")
    override fun onReceive(context: Context, intent: Intent) {
        // The coroutine and the posted toast run after onReceive returns, so they hold the
        // application context, not the receiver's.
        val app = context.applicationContext
        when (intent.action) {
            "com.obletor.callertracker.action.SNOOZE_FOLLOWUP" -> {
                val followupId = intent.getStringExtra("followup_id")
                if (followupId.isNullOrBlank()) {
                    Log.w(TAG, "snooze with no follow-up id")
                    return
                }
                // a malformed extra is clamped to between one minute and a day
                val minutes = intent
                    .getIntExtra("snooze_minutes", 15)
                    .coerceIn(1, 1440)
                // withdraw the notification right away; if the write below
                // fails the user is told so in a toast
                FollowupNotifier.cancelFollowup(app, followupId)
                // goAsync keeps the broadcast open after onReceive returns; the finally below must
                // always call finish() so the result is released.
                val pending = goAsync()
                SCOPE.launch {
                    // Throwable is caught because an exception escaping a launched coroutine with
                    // no handler reaches the thread's default handler and can crash the process.
                    try {
                        snooze(app, followupId, minutes)
                    } catch (e: Throwable) {
                        // a normal no-op (deleted row, non-pending status)
                        // returns normally; only a throw reports a failure
                        Log.e(TAG, "snoozing $followupId failed", e)
                        // The notification was already cancelled above, so this toast is the only
                        // sign that the snooze did not land.
                        toast(
                            app,
                            Words.phrase(
                                app,
                                R.string.notif_snooze_failed,
                                R.string.t_notif_snooze_failed,
                                listOf("lead", "follow_up"),
                            ),
                        )
                    } finally {
                        finish(pending)
                    }
                }
            }
            "com.obletor.callertracker.action.MARK_NOTIFICATION_READ" -> {
                val rowId = intent.getStringExtra("notification_row_id")
                // No goAsync yet, so returning here leaves nothing to finish.
                if (rowId.isNullOrBlank()) return
                val pending = goAsync()
                SCOPE.launch {
                    try {
                        NotificationCenter.markRead(app, rowId)
                    } catch (e: Throwable) {
                        // best-effort: an unflagged row is cosmetic
                        Log.w(TAG, "mark read failed: ${e.javaClass.simpleName}")
                    } finally {
                        finish(pending)
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Pushes a pending follow-up's due time out by [minutes], re-arms its
     * alarm, marks its notification rows read, logs the activity, queues the
     * snooze worker and confirms with a toast. A missing or non-pending
     * follow-up is left alone.
     */
    private suspend fun snooze(app: Context, followupId: String, minutes: Int) {
        val dao = AppDatabase.get(app).followupDao()

        val followup = dao.getById(followupId)
        if (followup == null) {
            Log.i(TAG, "$followupId no longer exists; nothing to snooze")
            return
        }
        // Only pending follow-ups move; one whose status changed after the notification was posted
        // keeps it.
        if (followup.status != "pending") {
            Log.i(TAG, "$followupId is ${followup.status}; not snoozing")
            return
        }

        val newDueAt = SnoozePolicy.snoozedDueAt(followup.dueAt, minutes)
        // Written first so the re-read below sees the new due time.
        dao.snooze(followupId, newDueAt)

        // re-read so the alarm carries the row's final state
        dao.getById(followupId)?.let { FollowupAlarms.schedule(app, it) }
            ?: Log.w(TAG, "$followupId vanished during snooze")

        // Rows are flagged read only after the due time is stored; if that write throws they stay
        // unread.
        NotificationCenter.markReadForFollowup(app, followupId)
        NotificationCenter.logActivity(
            app,
            "followup_snoozed",
            followup.leadId,
            mapOf(
                "followup_id" to followupId,
                "snooze_minutes" to minutes,
                "new_due_at" to TimeFmt.toIso8601(newDueAt),
            ),
        )
        FollowupSnoozeWorker.enqueue(app, followupId, newDueAt, minutes)
        app.getString(R.string.notif_snoozed, TimeFmt.humanShort(newDueAt))
            .let { message -> toast(app, message) }
    }

    /**
     * Shows a short toast on the main thread. A failure inside the toast is
     * logged and dropped.
     */
    private fun toast(app: Context, message: String) {
        // snooze runs on an IO thread with no Looper, where a Toast cannot be created, so the
        // toast is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            try {
                Toast.makeText(app, message, Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                Log.w(TAG, "toast failed: ${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Finishes the `goAsync()` result; a throw is logged by class name rather
     * than propagated.
     */
    private fun finish(pending: PendingResult) {
        // A throw from finish() is kept here so it cannot escape the finally block as an uncaught
        // coroutine failure.
        try {
            pending.finish()
        } catch (e: Throwable) {
            Log.w(TAG, "finish() failed: ${e.javaClass.simpleName}")
        }
    }

    /**
     * SupervisorJob keeps one failed broadcast from cancelling the scope for later ones;
     * Dispatchers.IO suits the database calls.
     */
    private companion object {
        const val TAG = "FollowupActionReceiver"

        /** Process-wide scope for the receiver's `goAsync()` work. */
        val SCOPE = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
