/*
 * Builds, posts and cancels Android notifications for due follow-ups, call-now alerts, an
 * uncalled-lead count, inbox updates and an exact-alarm warning. Each post method first calls
 * ensureChannels, then builds a NotificationCompat card on one of the two channels, attaches tap
 * and action PendingIntents, and passes the card to post, which turns any thrown failure into a
 * false return. A card is keyed by a tag plus a numeric id per surface, so posting with the same
 * pair replaces the card, and a cancel method must rebuild the same tag. PendingIntent request
 * codes are a base per action plus requestOffset of an id, which keeps actions and cards apart.
 */
package com.obletor.callertracker.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import com.obletor.callertracker.R
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.NotificationEntity
import com.obletor.callertracker.nav.LeadRoutes
import com.obletor.callertracker.ui.TodayActivity
import com.obletor.callertracker.ui.terminology.Words
import com.obletor.callertracker.util.PhoneDisplay
import com.obletor.callertracker.util.TimeFmt

/**
 * Owns the notification surfaces of the push pipeline: the two channels,
 * the due-follow-up reminder, the inbox update notification, and the
 * degraded-exact-alarm warning. Anything that cannot post is logged and
 * reported as not posted instead of throwing.
 */
object FollowupNotifier {

    private const val TAG = "FollowupNotifier"
    /**
     * Fixed tag, so repeated warnings replace a single card and cancelExactAlarmWarning can find
     * it.
     */
    private const val TAG_EXACT_ALARM = "exact_alarm_degraded"
    /**
     * Channel ids are what the system keys the user's channel settings on, so renaming one yields
     * a new channel with default settings.
     */
    const val CHANNEL_FOLLOWUP = "followup_reminder"
    const val CHANNEL_UPDATES = "push_updates"

    /** Notification ids per surface; individual cards are further keyed by tag. */
    private const val NOTIF_ID_FOLLOWUP = 6001
    /**
     * The reminder, the call-now card and the uncalled nudge all share NOTIF_ID_FOLLOWUP and are
     * told apart only by their tags.
     */
    private const val NOTIF_ID_UPDATE = 6002
    private const val NOTIF_ID_EXACT_ALARM = 6003

    // PendingIntent request-code bases, one per action, so a card's tap target
    // can't alias onto another card's button.
    private const val RC_CALL = 63_000
    /**
     * Bases are 1000 apart and requestOffset adds at most 899, so each action's range stays below
     * the next base. For example, content codes span 61000..61899.
     */
    private const val RC_DISMISS = 65_000
    private const val RC_EXACT_ALARM = 64_000
    private const val RC_SNOOZE = 62_000
    /**
     * The uncalled nudge uses RC_CONTENT - 7, which is 60993 and lies just below the content
     * range.
     */
    private const val RC_CONTENT = 61_000

    /** Idempotent: re-creating an existing channel with the same id does not
     *  rewrite settings the user has changed. */
    fun ensureChannels(context: Context) {
        // The application context is used so channel creation does not hold onto a short-lived
        // caller context.
        val app = context.applicationContext
        // With no NotificationManager there is nothing to create, so the method returns quietly
        // rather than failing.
        val mgr = app.getSystemService(NotificationManager::class.java) ?: return
        // String lookups and channel construction both sit inside runCatching, so a failure in
        // either is logged and never propagates to the post methods.
        runCatching {
            val followup = NotificationChannel(
                CHANNEL_FOLLOWUP,
                Words.phrase(
                    context,
                    R.string.notif_channel_followup_name,
                    R.string.t_notif_channel_followup_name,
                    Words.cap("follow_ups"),
                ),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.notif_channel_followup_desc)
                enableVibration(true)
                setShowBadge(true)
                // Private lock-screen visibility is the channel default; postFollowup also
                // supplies a public version that shows only the title.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            val updates = NotificationChannel(
                CHANNEL_UPDATES,
                context.getString(R.string.notif_channel_updates_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = Words.phrase(
                    context,
                    R.string.notif_channel_updates_desc,
                    R.string.t_notif_channel_updates_desc,
                    listOf(Words.cap("leads"), "supervisor"),
                )
                setShowBadge(true)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            // Both channels are registered in one call. Registering again with the same ids keeps
            // the user's edits, which is why every post path can call this first.
            mgr.createNotificationChannels(listOf(followup, updates))
        }.onFailure { t ->
            Log.w(TAG, "channel creation failed: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /** Notifications enabled AND the follow-up channel not blocked. False on
     *  any failure. */
    fun canPost(context: Context): Boolean = runCatching {
        // Both checks must pass: the app-wide switch and the follow-up channel's importance. Any
        // exception yields false through getOrDefault.
        val compat = NotificationManagerCompat.from(context)
        compat.areNotificationsEnabled() && channelEnabled(context, CHANNEL_FOLLOWUP)
    }.getOrDefault(false)

    /**
     * Only the channel passed in is checked. A missing system service counts as disabled.
     */
    private fun channelEnabled(context: Context, channelId: String): Boolean {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return false
        // A channel that does not exist yet is treated as enabled, because ensureChannels will
        // create it at its default importance on the next post.
        val ch = mgr.getNotificationChannel(channelId) ?: return true
        return ch.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Post the due-follow-up reminder for [followup]. One card per follow-up
     * id; a new reminder for the same follow-up replaces the previous one.
     * The lock-screen public version shows only the title. Carries Snooze and
     * Call-now actions. Returns whether it posted.
     */
    fun postFollowup(
        context: Context,
        followup: FollowupEntity,
        lead: LeadEntity?,
        notificationRowId: String,
    ): Boolean {
        val app = context.applicationContext
        // Channels are created before building, so the card never targets a channel that is not
        // registered.
        ensureChannels(app)
        val body = followupBody(app, followup)
        // This stripped card is what a secure lock screen shows in place of the private card, so
        // the lead name and note stay hidden there.
        val publicVariant = NotificationCompat.Builder(app, CHANNEL_FOLLOWUP)
            .setSmallIcon(R.drawable.ic_stat_followup)
            .setContentTitle(
                Words.phrase(
                    app,
                    R.string.notif_followup_public,
                    R.string.t_notif_followup_public,
                    Words.cap("follow_up"),
                ),
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

        // setWhen uses the due time rather than the post time, and setOnlyAlertOnce(false) makes a
        // replacing card alert again.
        val builder = NotificationCompat.Builder(app, CHANNEL_FOLLOWUP)
            .setSmallIcon(R.drawable.ic_stat_followup)
            .setColor(ContextCompat.getColor(app, R.color.brand_primary))
            .setContentTitle(
                Words.phrase(
                    app,
                    R.string.notif_followup_title,
                    R.string.t_notif_followup_title,
                    listOf(Words.cap("follow_up")),
                    leadTitle(app, lead),
                ),
            )
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(followup.dueAt)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVariant)

        // Each intent factory returns null on failure. The card is then posted without that tap
        // target or action instead of being dropped.
        contentPendingIntent(app, followup, notificationRowId)?.let(builder::setContentIntent)
        // The delete intent fires when the user swipes the card away, and it carries the same row
        // id as the content tap.
        dismissPendingIntent(app, notificationRowId)?.let(builder::setDeleteIntent)
        // The 15 in the label must match the EXTRA_SNOOZE_MINUTES value set in
        // snoozePendingIntent, or the button will say something different from what the receiver
        // is told.
        snoozePendingIntent(app, followup)?.let { snooze ->
            builder.addAction(
                NotificationCompat.Action.Builder(
                    R.drawable.ic_snooze,
                    app.getString(R.string.notif_action_snooze, 15),
                    snooze,
                ).build(),
            )
        }
        // The call action shares the target activity with the content tap. It differs only in the
        // call flag, its Uri data and its request-code base.
        callPendingIntent(app, followup, notificationRowId)?.let { call ->
            builder.addAction(
                NotificationCompat.Action.Builder(
                    R.drawable.ic_call,
                    app.getString(R.string.notif_action_call_now),
                    call,
                ).build(),
            )
        }

        // Tag "followup:<id>" with NOTIF_ID_FOLLOWUP makes this card replace any earlier reminder
        // for the same follow-up.
        return post(app, followupTag(followup.id), NOTIF_ID_FOLLOWUP, builder.build())
    }

    /**
     * The uncalled-lead nudge on the [CHANNEL_FOLLOWUP] channel: a card with
     * the count of [uncalled] leads that opens Today when tapped.
     */
    fun postUncalledNudge(context: Context, uncalled: Int): Boolean {
        val app = context.applicationContext
        ensureChannels(app)
        // If building the intent fails, tap is null and the nudge posts without a tap target.
        val tap = runCatching {
            PendingIntent.getActivity(
                app,
                RC_CONTENT - 7,
                Intent(app, TodayActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                    ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }.getOrNull()

        // The count is passed twice: once to pick the plural form and once as the format argument.
        val body = app.resources.getQuantityString(
            R.plurals.notif_uncalled_body,
            uncalled,
            uncalled,
        )
        val builder = NotificationCompat.Builder(app, CHANNEL_FOLLOWUP)
            .setSmallIcon(R.drawable.ic_stat_followup)
            .setColor(ContextCompat.getColor(app, R.color.brand_primary))
            .setContentTitle(app.getString(R.string.notif_uncalled_title))
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false).apply {
                // apply runs on the builder, so the content intent is set only when one was built.
                tap?.let { setContentIntent(it) }
            }
        // The fixed tag means a newer nudge replaces the old one rather than stacking a second
        // card.
        return post(app, "uncalled-nudge", NOTIF_ID_FOLLOWUP, builder.build())
    }

    /**
     * Both tag variants are cancelled, removing the reminder and any call-now card for the
     * follow-up.
     */
    fun cancelFollowup(context: Context, followupId: String) {
        cancel(context, followupTag(followupId), NOTIF_ID_FOLLOWUP)
        cancel(context, followupNowTag(followupId), NOTIF_ID_FOLLOWUP)
    }

    /**
     * A max-priority call card whose content, full-screen intent and Call-now
     * action all open the lead with the call-now flag. Returns false when the
     * call intent can't be built.
     */
    fun postCallNow(
        context: Context,
        followup: FollowupEntity,
        lead: LeadEntity?,
    ): Boolean {
        val app = context.applicationContext
        ensureChannels(app)
        // The card is useless without the call intent, so a null intent returns false before
        // anything is built.
        val call = callPendingIntent(app, followup, notificationRowId = "") ?: return false
        // PRIORITY_MAX, CATEGORY_CALL and the full-screen intent, marked high-priority, ask the
        // system for its most intrusive presentation. The same PendingIntent serves the tap, the
        // full-screen launch and the button.
        val builder = NotificationCompat.Builder(app, CHANNEL_FOLLOWUP)
            .setSmallIcon(R.drawable.ic_stat_followup)
            .setColor(ContextCompat.getColor(app, R.color.brand_primary))
            .setContentTitle(
                app.getString(R.string.notif_call_now_title, leadTitle(app, lead)),
            )
            .setContentText(app.getString(R.string.notif_call_now_body))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setWhen(followup.dueAt)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(call)
            .setFullScreenIntent(call, true)
            .addAction(
                NotificationCompat.Action.Builder(
                    R.drawable.ic_call,
                    app.getString(R.string.notif_action_call_now),
                    call,
                ).build(),
            )
        // A separate "followup-now:" tag lets this card live alongside the plain reminder for the
        // same follow-up.
        return post(app, followupNowTag(followup.id), NOTIF_ID_FOLLOWUP, builder.build())
    }

    private fun followupTag(followupId: String): String = "followup:$followupId"

    private fun followupNowTag(followupId: String): String = "followup-now:$followupId"

    /** Post one inbox row's push card and return whether it posted. */
    fun postUpdate(context: Context, row: NotificationEntity): Boolean {
        val app = context.applicationContext
        ensureChannels(app)
        // A blank body is normalised to null, so the text and big-text style are set only when
        // there is something to show.
        val body = row.body?.takeIf { it.isNotBlank() }
        // setShowWhen is false when createdAt is 0 or less, so an unset timestamp is never shown
        // as a time.
        val builder = NotificationCompat.Builder(app, CHANNEL_UPDATES)
            .setSmallIcon(R.drawable.ic_stat_followup)
            .setColor(ContextCompat.getColor(app, R.color.brand_primary))
            .setContentTitle(row.title)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setWhen(row.createdAt)
            .setShowWhen(row.createdAt > 0)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        if (body != null) {
            builder.setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        }
        // Only the tap target is attached here. There is no delete intent or action button on
        // update cards.
        updateContentIntent(app, row)?.let(builder::setContentIntent)
        // Tag "update:<row id>" with NOTIF_ID_UPDATE gives one card per inbox row, and a repost
        // for the same row replaces it.
        return post(app, updateTag(row.id), NOTIF_ID_UPDATE, builder.build())
    }

    fun cancelUpdate(context: Context, rowId: String) {
        cancel(context, updateTag(rowId), NOTIF_ID_UPDATE)
    }

    private fun updateTag(rowId: String): String = "update:$rowId"

    /**
     * The "reminders are degraded" warning. Tapping opens the exact-alarm
     * settings page when one is available, otherwise the in-app centre.
     */
    fun postExactAlarmWarning(context: Context): Boolean {
        val app = context.applicationContext
        ensureChannels(app)
        // The settings intent is preferred. The centre intent is the fallback when
        // ExactAlarms.settingsIntent returns null, and NEW_TASK is added because the launch comes
        // from a notification.
        val intent = (
            ExactAlarms.settingsIntent(app) ?: NotificationActions.notificationCentreIntent(app)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failed PendingIntent yields a card with no tap target instead of no card at all.
        val tap = runCatching {
            PendingIntent.getActivity(
                app,
                RC_EXACT_ALARM,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }.getOrElse { t ->
            Log.w(TAG, "exact-alarm repair intent failed: ${t.javaClass.simpleName}")
            null
        }
        val body = Words.phrase(
            app,
            R.string.notif_inexact_alarms_text,
            R.string.t_notif_inexact_alarms_text,
            "follow_up",
        )
        // Posted on the updates channel, so blocking follow-up reminders does not hide this
        // warning. Public visibility is used because the text names no lead.
        val builder = NotificationCompat.Builder(app, CHANNEL_UPDATES)
            .setSmallIcon(R.drawable.ic_stat_followup)
            .setColor(ContextCompat.getColor(app, R.color.status_warning_text))
            .setContentTitle(app.getString(R.string.notif_inexact_alarms_title))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        tap?.let(builder::setContentIntent)
        return post(
            app,
            TAG_EXACT_ALARM,
            NOTIF_ID_EXACT_ALARM,
            builder.build(),
        )
    }

    fun cancelExactAlarmWarning(context: Context) {
        cancel(context, TAG_EXACT_ALARM, NOTIF_ID_EXACT_ALARM)
    }

    // ---- PendingIntents ---------------------------------------------------

    /** Content tap: the follow-up's lead, with the follow-up context —
     *  stack-synthesised (home first) because a notification tap can arrive
     *  cold, onto a process where the activity has never been created. */
    private fun contentPendingIntent(
        app: Context,
        followup: FollowupEntity,
        notificationRowId: String,
    ): PendingIntent? = runCatching {
        // The row id travels as an extra so the opened screen can relate the tap to its centre
        // row.
        val target = LeadRoutes.contextCard(
            app,
            leadId = followup.leadId,
            followupId = followup.id,
            intentToCall = false,
            source = "followup_alarm",
        ).putExtra(NotificationActions.EXTRA_NOTIFICATION_ROW_ID, notificationRowId)
        // The content request code is RC_CONTENT plus the follow-up's offset, keeping different
        // follow-ups' tap intents apart.
        stack(app, target, RC_CONTENT + requestOffset(followup.id))
    }.getOrElse { t ->
        Log.w(TAG, "content intent failed: ${t.javaClass.simpleName}")
        null
    }

    /** Content tap for an inbox update: the bound lead when the row carries
     *  one, otherwise the in-app centre. */
    private fun updateContentIntent(
        app: Context,
        row: NotificationEntity,
    ): PendingIntent? = runCatching {
        val leadId = row.leadId
        // Only a positive lead id routes to the lead. A null, zero or negative id falls back to
        // the centre.
        val target = if (leadId != null && leadId > 0) {
            LeadRoutes.contextCard(
                app,
                leadId = leadId,
                followupId = row.followupId,
                intentToCall = false,
                source = "push",
            )
        } else {
            NotificationActions.notificationCentreIntent(app)
        }
        target.putExtra(NotificationActions.EXTRA_NOTIFICATION_ROW_ID, row.id)
        // The offset comes from the row id, not a follow-up id, so each row's tap intent gets its
        // own code.
        stack(app, target, RC_CONTENT + requestOffset(row.id))
    }.getOrElse { t ->
        Log.w(TAG, "update intent failed: ${t.javaClass.simpleName}")
        null
    }

    /** Call-now action: the lead with the follow-up context and the call-now
     *  flag set. */
    private fun callPendingIntent(
        app: Context,
        followup: FollowupEntity,
        notificationRowId: String,
    ): PendingIntent? = runCatching {
        val target = LeadRoutes.contextCard(
            app,
            leadId = followup.leadId,
            followupId = followup.id,
            intentToCall = true,
            source = "followup_alarm",
        ).putExtra(NotificationActions.EXTRA_NOTIFICATION_ROW_ID, notificationRowId)
            // Distinct data so Intent.filterEquals can never fold the call
            // action onto the content action.
            .setData(Uri.parse("callertracker://lead/${followup.leadId}?call=1&row=$notificationRowId"))
        // RC_CALL keeps the call intent's request code separate from the content intent for the
        // same follow-up.
        stack(app, target, RC_CALL + requestOffset(followup.id))
    }.getOrElse { t ->
        Log.w(TAG, "call intent failed: ${t.javaClass.simpleName}")
        null
    }

    /** Swipe-dismiss: asks the receiver to mark the centre row read. */
    private fun dismissPendingIntent(app: Context, notificationRowId: String): PendingIntent? =
        runCatching {
            // The row id is embedded in the Uri data so each row's dismiss intent differs by
            // filterEquals, not just by request code.
            val intent = Intent(app, FollowupActionReceiver::class.java)
                .setAction(NotificationActions.ACTION_MARK_READ)
                .setData(Uri.parse("callertracker://notification/$notificationRowId/read"))
                .putExtra(NotificationActions.EXTRA_NOTIFICATION_ROW_ID, notificationRowId)
            // Broadcast to FollowupActionReceiver. The offset is keyed on the row id, because
            // dismissal concerns the centre row.
            PendingIntent.getBroadcast(
                app,
                RC_DISMISS + requestOffset(notificationRowId),
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }.getOrElse { t ->
            Log.w(TAG, "dismiss intent failed: ${t.javaClass.simpleName}")
            null
        }

    private fun snoozePendingIntent(app: Context, followup: FollowupEntity): PendingIntent? =
        runCatching {
            // The Uri carries the follow-up id so snooze intents for different follow-ups never
            // compare equal.
            val intent = Intent(app, FollowupActionReceiver::class.java)
                .setAction(NotificationActions.ACTION_SNOOZE)
                .setData(Uri.parse("callertracker://followup/${followup.id}/snooze"))
                .putExtra(NotificationActions.EXTRA_FOLLOWUP_ID, followup.id)
                .putExtra(NotificationActions.EXTRA_SNOOZE_MINUTES, 15)
            // FLAG_UPDATE_CURRENT refreshes the extras if a matching PendingIntent already exists.
            PendingIntent.getBroadcast(
                app,
                RC_SNOOZE + requestOffset(followup.id),
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }.getOrElse { t ->
            Log.w(TAG, "snooze intent failed: ${t.javaClass.simpleName}")
            null
        }

    /**
     * A synthesised-backstack activity PendingIntent: the home activity first,
     * then [target]. IMMUTABLE for an explicit target intent.
     */
    private fun stack(app: Context, target: Intent, requestCode: Int): PendingIntent? =
        TaskStackBuilder.create(app)
            .addNextIntent(LeadRoutes.home(app))
            .addNextIntent(target)
            .getPendingIntent(requestCode, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * A small, stable offset so two concurrent cards don't collide on a
     * PendingIntent request code: the String.hashCode arithmetic, masked
     * non-negative and folded into 0..899.
     */
    private fun requestOffset(id: String): Int {
        // This reproduces String.hashCode, including Int overflow wraparound, so the offset for an
        // id stays the same from run to run.
        var hash = 0
        for (c in id) hash = 31 * hash + (c - '\u0000')
        // Masking with Int.MAX_VALUE clears the sign bit before the modulo, so the result always
        // lies in 0..899. For "ab": 31*97+98 = 3105, and 3105 % 900 = 405.
        return (hash and Int.MAX_VALUE) % 900
    }

    // ---- plumbing -----------------------------------------------------

    private fun post(app: Context, tag: String, id: Int, notification: Notification): Boolean =
        runCatching {
            // notify with a tag and an id replaces any card already posted under that same pair.
            NotificationManagerCompat.from(app).notify(tag, id, notification)
            true
        }.getOrElse { t ->
            when (t) {
                is SecurityException ->
                    Log.i(TAG, "POST_NOTIFICATIONS not granted; the notification centre still has it")
                else -> Log.w(TAG, "notify failed: ${t.javaClass.simpleName}: ${t.message}")
            }
            // A SecurityException, typically a missing POST_NOTIFICATIONS permission, is logged at
            // info level and still reported as not posted, like any other failure.
            false
        }

    private fun cancel(context: Context, tag: String, id: Int) {
        runCatching {
            // Cancelling a tag/id pair that is not showing has no effect. Failures are only
            // logged.
            NotificationManagerCompat.from(context.applicationContext).cancel(tag, id)
        }.onFailure { t ->
            Log.w(TAG, "cancel failed: ${t.javaClass.simpleName}")
        }
    }

    /**
     * The title falls back in order: trimmed name, then the phone number formatted under the
     * stored number policy, then a generic phrase. A blank name or phone is skipped.
     */
    private fun leadTitle(app: Context, lead: LeadEntity?): String =
        lead?.name?.trim()?.takeIf { it.isNotEmpty() }
            ?: lead?.phone?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
                PhoneDisplay.forList(
                    phone = raw,
                    phoneMasked = lead?.phoneMasked,
                    policy = TokenStore.get(app).numberPolicy,
                )
            }
            ?: Words.phrase(app, R.string.notif_followup_unknown_lead, R.string.t_notif_followup_unknown_lead, "lead")

    /** Due/overdue line, followed by the trimmed note when there is one. */
    private fun followupBody(app: Context, followup: FollowupEntity): String {
        val whenTxt = TimeFmt.humanShort(followup.dueAt)
        // Overdue only when dueAt is strictly before now. A follow-up due this exact millisecond
        // uses the due-at wording.
        val lead = if (followup.dueAt < System.currentTimeMillis()) {
            app.getString(R.string.notif_followup_overdue, whenTxt)
        } else {
            app.getString(R.string.notif_followup_due_at, whenTxt)
        }
        // Without a non-blank note the body is just the time line. Otherwise the trimmed note
        // follows on a new line.
        val note = followup.note?.trim()?.takeIf { it.isNotEmpty() } ?: return lead
        return "$lead\n$note"
    }
}
