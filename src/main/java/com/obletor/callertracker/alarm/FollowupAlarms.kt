package com.obletor.callertracker.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.room.InvalidationTracker
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.FollowupDao
import com.obletor.callertracker.data.local.FollowupEntity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * The single owner of "arm / cancel / reconcile" for follow-up alarms.
 *
 *  - [schedule] arms the alarm for a follow-up the moment it is created.
 *  - [cancel] disarms it the moment its outcome is recorded.
 *  - [rescheduleAll] rebuilds the whole set from the database and is the safety
 *    net for alarms that got lost.
 *  - [startWatching] makes the set reconcile itself: it reschedules whenever
 *    the `followups` table changes.
 *
 * Re-arming uses the same PendingIntent per follow-up with FLAG_UPDATE_CURRENT,
 * so re-running a rebuild replaces alarms instead of duplicating them. The
 * change-driven trigger is debounced, so a burst of edits collapses into one
 * pass. A rebuild arms at most [MAX_SCHEDULED] alarms and logs the counts.
 */
object FollowupAlarms {

    private const val TAG = "FollowupAlarms"

    /**
     * The action the set-phase alarm fires under. Kept separate from
     * [ACTION_FOLLOWUP_NOW], the action of the due-time prompt.
     */
    const val ACTION_FOLLOWUP_DUE = "com.obletor.callertracker.alarm.FOLLOWUP_DUE"

    const val ACTION_FOLLOWUP_NOW = "com.obletor.callertracker.alarm.FOLLOWUP_NOW"

    /**
     * Shared by both the set-phase and due-time intents, so the receiver reads the id the same way
     * for either action.
     */
    const val EXTRA_FOLLOWUP_ID = "followup_id"

    /** The user's snooze step, surfaced here because it is shared UI policy. */
    const val SNOOZE_MINUTES = 15

    /** Upper bound on the alarms armed by one [rescheduleAll] pass. */
    private const val MAX_SCHEDULED = 180

    /** The soonest an alarm armed by [schedule] or [rescheduleAll] may fire, counted from now. */
    private const val MIN_LEAD_MILLIS = 15 * 1000L

    /**
     * The gap between successive overdue alarms in one rebuild, so a backlog
     * rings one after another instead of all in the same moment.
     */
    private const val BACKLOG_SPACING_MILLIS = 20 * 1000L

    /**
     * How long ago a follow-up may have been due and still be re-armed by
     * [rescheduleAll]. Older ones are left unarmed, so a lead that went quiet
     * does not re-surface on every rebuild.
     */
    private const val OVERDUE_GRACE_MILLIS = 6 * 60 * 60 * 1000L

    /**
     * SupervisorJob keeps a failure in one launched job from cancelling the watcher's other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val watchStarted = AtomicBoolean(false)

    /**
     * Reconciliation requests. The flow is conflated by its small buffer, so a
     * storm of table changes can never queue up thousands of rebuilds.
     */
    private val rescheduleRequests = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    // ---------------------------------------------------------------------
    // Arming
    // ---------------------------------------------------------------------

    /**
     * Arm a single follow-up. Called from the save path, so it must stay quick
     * and must not throw: the caller has already committed the note.
     *
     * A follow-up whose time has already passed is still armed and fires after
     * [MIN_LEAD_MILLIS].
     *
     * @return true when an exact alarm was armed, false when the alarm was armed
     *         inexactly or not at all. [rescheduleAll] arms it again on the next
     *         rebuild.
     */
    fun schedule(context: Context, followup: FollowupEntity): Boolean {
        val app = context.applicationContext
        // notBefore is now+15s, so a follow-up due in the past or within 15s fires 15s from now.
        // Only EXACT counts as success here.
        return arm(app, followup, notBefore = System.currentTimeMillis() + MIN_LEAD_MILLIS) == Armed.EXACT
    }

    /** How well [arm] managed to honour a request. */
    enum class Armed { EXACT, INEXACT, FAILED }

    /**
     * The shared arming core behind [schedule] and [rescheduleAll]: both want an
     * identical PendingIntent and the identical downgrade-with-warning fallback.
     *
     * A refused exact alarm is caught and demoted to an inexact one, and the
     * demotion is reported through [noteExactAlarmState].
     */
    internal fun arm(
        app: Context,
        followup: FollowupEntity,
        notBefore: Long
    ): Armed {
        // Defense in depth: never arm something that has already been resolved,
        // even if a caller passes a stale snapshot.
        if (followup.status != "pending") {
            // Also clears any notification left for the resolved row.
            cancel(app, followup.id)
            return Armed.FAILED
        }

        val alarmManager = ExactAlarms.manager(app)
        if (alarmManager == null) {
            Log.w(TAG, "no AlarmManager on this device")
            return Armed.FAILED
        }
        val dueAt = ExactAlarms.alarmTimeFor(followup.dueAt)
        // Raised to [notBefore] when asked, which is how a backlog is spread
        // across successive slots instead of every alarm firing at once.
        val fireAt = maxOf(dueAt, notBefore)

        // A PendingIntent that cannot be built leaves this row unarmed until the next rebuild.
        val pendingIntent = firePendingIntent(app, followup.id) ?: return Armed.FAILED

        return try {
            val armed = if (ExactAlarms.canScheduleExact(app)) {
                // RTC_WAKEUP uses wall-clock time and wakes the device, and the AllowWhileIdle
                // form lets the alarm fire in Doze.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pendingIntent)
                // Called on every exact arm, which is how a recovered permission clears the
                // warning.
                noteExactAlarmState(app, exact = true)
                Armed.EXACT
            } else {
                // Exact alarms are not permitted. Arriving late beats never arriving.
                Log.w(TAG, "exact alarms not permitted; ${followup.id} armed inexactly")
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pendingIntent)
                noteExactAlarmState(app, exact = false)
                Armed.INEXACT
            }
            armed
        } catch (e: SecurityException) {
            // The permission was revoked between the check and the set; fall
            // back to an inexact alarm.
            Log.w(TAG, "exact alarm refused for ${followup.id}: ${e.message}")
            val armed = try {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pendingIntent)
                Armed.INEXACT
            } catch (fallback: Throwable) {
                Log.e(TAG, "inexact fallback also failed for ${followup.id}", fallback)
                Armed.FAILED
            }
            // Noted even when the fallback failed, since exact alarms were refused either way.
            noteExactAlarmState(app, exact = false)
            armed
        } catch (e: Throwable) {
            // Deliberately not re-thrown: the caller has already persisted the row,
            // and the next rebuild re-arms it.
            Log.e(TAG, "could not schedule ${followup.id}", e)
            // Throwable is caught so that schedule keeps its never-throw contract for the save
            // path.
            Armed.FAILED
        }
    }

    /**
     * Disarm a follow-up's alarm.
     *
     * Idempotent and safe to call when nothing is armed. Also clears any alarm
     * notification still on the shade, because a live reminder for something the
     * user has just resolved contradicts the resolution.
     */
    fun cancel(context: Context, followupId: String) {
        val app = context.applicationContext
        val alarmManager = ExactAlarms.manager(app)
        // Without a PendingIntent, nothing is cancelled and the notification stays up.
        val pendingIntent = firePendingIntent(app, followupId) ?: return
        try {
            // With no AlarmManager, the alarm call is skipped but the PendingIntent is still
            // cancelled below.
            alarmManager?.cancel(pendingIntent)
            // Cancelling the PendingIntent itself means a later getBroadcast for this id builds a
            // fresh one instead of reusing this token.
            pendingIntent.cancel()
            // The due-time prompt is disarmed as well.
            val nowIntent = nowPendingIntent(app, followupId)
            if (nowIntent != null) {
                alarmManager?.cancel(nowIntent)
                nowIntent.cancel()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "cancel failed for $followupId: ${e.javaClass.simpleName}")
        }
        FollowupNotifier.cancelFollowup(app, followupId)
    }

    /**
     * The save-time sweep: cancel every other pending follow-up for [leadId]
     * except [keepId], and report how many were superseded.
     *
     * Reads from the DAO rather than trusting the caller's in-memory copy.
     */
    suspend fun cancelSuperseded(context: Context, leadId: Long, keepId: String): Int =
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            try {
                val dao = AppDatabase.get(app).followupDao()
                // Load everything pending, then keep this lead's other rows.
                val stale = dao.pendingForReschedule(0L)
                    .filter { it.leadId == leadId && it.id != keepId }
                // Counts every row handled, including those whose status write failed.
                retire(app, dao, stale).size
            } catch (e: Throwable) {
                Log.e(TAG, "could not retire superseded follow-ups for lead $leadId", e)
                0
            }
        }

    /**
     * Retire the older pending follow-ups of every lead that has more than one:
     * within a lead, the single newest row (by `createdAt`) supersedes the rows
     * created before it. A lead whose newest creation time is shared by several
     * rows, or unknown, is left alone; rows without a creation time are kept.
     *
     * @return the IDs of the retired rows.
     */
    private suspend fun sweepSuperseded(
        app: Context,
        dao: FollowupDao,
        pending: List<FollowupEntity>
    ): Set<String> {
        // Fewer than two pending rows cannot hold a superseded pair.
        if (pending.size < 2) return emptySet()
        val superseded = ArrayList<FollowupEntity>()
        for (rows in pending.groupBy { it.leadId }.values) {
            // A lead with one pending row has nothing to supersede.
            if (rows.size < 2) continue
            val newest = rows.maxOf { it.createdAt }
            // Example: rows created at 100, 200 and 300 retire the 100 and 200 rows. If two rows
            // share 300, none are retired. Rows with createdAt 0 fall outside 1 until newest and
            // are always kept.
            if (newest > 0L && rows.count { it.createdAt == newest } <= 1) {
                superseded.addAll(rows.filter { it.createdAt in 1L until newest })
            }
        }
        return retire(app, dao, superseded)
    }

    /**
     * Shared retirement core for the save-time sweep and the rebuild sweep:
     * demote each row to `cancelled`, disarm its alarm, clear its notification,
     * and report which IDs were handled.
     *
     * Per-row isolation: one throwing row must not strand the rest, and a row
     * whose status write fails still has its alarm cancelled.
     */
    private suspend fun retire(
        app: Context,
        dao: FollowupDao,
        stale: List<FollowupEntity>
    ): Set<String> {
        if (stale.isEmpty()) return emptySet()
        val now = System.currentTimeMillis()
        val retired = HashSet<String>(stale.size)
        var statusClosed = 0
        for (row in stale) {
            try {
                // The status is written before the alarm is disarmed. A failure here is logged,
                // and the cancel below still runs.
                dao.setStatus(row.id, "cancelled", now)
                statusClosed++
            } catch (e: Throwable) {
                Log.w(TAG, "could not retire ${row.id}: ${e.javaClass.simpleName}")
            }
            cancel(app, row.id)
            // Added even when the status write failed. rescheduleAll then leaves the row out of
            // this pass, and its alarm was already cancelled above.
            retired.add(row.id)
        }
        Log.i(TAG, "retired $statusClosed of ${stale.size} superseded follow-ups")
        return retired
    }

    /**
     * Disarm every follow-up currently pending, including any notification it
     * still has on the shade.
     *
     * @return the number of follow-ups disarmed, or 0 on failure.
     */
    suspend fun cancelAllPending(context: Context): Int = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        try {
            // Disarms alarms but leaves every row pending, so the next rebuild arms them again.
            val pending = AppDatabase.get(app).followupDao().pendingForReschedule(0L)
            for (row in pending) {
                cancel(app, row.id)
            }
            Log.i(TAG, "cancelled ${pending.size} follow-up alarms")
            pending.size
        } catch (e: Throwable) {
            Log.e(TAG, "could not cancel the alarm set", e)
            0
        }
    }

    // ---------------------------------------------------------------------
    // Reconciliation
    // ---------------------------------------------------------------------

    /**
     * Rebuild the alarm set from the database.
     *
     * Superseded rows are retired first, the due-time prompts are re-armed, and
     * then every pending follow-up due within [OVERDUE_GRACE_MILLIS] or later is
     * armed, at most [MAX_SCHEDULED] of them. Overdue ones are staggered
     * [BACKLOG_SPACING_MILLIS] apart.
     *
     * @return the number of alarms (re)armed.
     */
    suspend fun rescheduleAll(context: Context): Int = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        try {
            val dao = AppDatabase.get(app).followupDao()
            // Computed before the sweep and DAO reads, so slow work cannot shift which rows fall
            // inside the grace window.
            val horizon = System.currentTimeMillis() - OVERDUE_GRACE_MILLIS
            val pending = dao.pendingForReschedule(0L)

            // Retire older rows of rescheduled leads so their alarms are not re-armed.
            val retired = sweepSuperseded(app, dao, pending)

            // Follow-ups due before the grace window are left unarmed.
            val toArm = pending.filter { it.dueAt > horizon && it.id !in retired }
            // Runs before the emptiness check, so due-time prompts are re-armed even when nothing
            // is left to arm. It also sees rows older than the grace window. Its failures are
            // swallowed, so arming below still proceeds.
            rearmDueNow(app, dao, pending.filter { it.id !in retired })

            if (toArm.isEmpty()) {
                Log.i(TAG, "reschedule: nothing pending")
                return@withContext 0
            }
            // The first 180 in the order the DAO returned them. The rest wait for a later rebuild.
            val batch = if (toArm.size > MAX_SCHEDULED) toArm.take(MAX_SCHEDULED) else toArm

            // Read after the sweep and prompt re-arming, so the first slot is still a full 15s
            // away.
            val now = System.currentTimeMillis()
            var armedCount = 0
            var armedExact = 0
            var overdueCount = 0
            for (followup in batch) {
                // Each overdue follow-up takes the next slot, so the Nth one waits
                // N×[BACKLOG_SPACING_MILLIS] past [MIN_LEAD_MILLIS].
                val fireAt = now + MIN_LEAD_MILLIS + overdueCount * BACKLOG_SPACING_MILLIS
                // fireAt is computed before the count rises, so the first overdue row gets
                // now+15s, the second now+35s and the third now+55s. A row due after its slot
                // keeps its own due time through the maxOf in arm.
                if (ExactAlarms.alarmTimeFor(followup.dueAt) < fireAt) {
                    overdueCount++
                }
                when (arm(app, followup, notBefore = fireAt)) {
                    Armed.EXACT -> {
                        armedCount++
                        armedExact++
                    }
                    Armed.INEXACT -> armedCount++
                    Armed.FAILED -> Unit
                }
            }
            Log.i(
                TAG,
                "reschedule: $armedCount of ${batch.size} armed ($armedExact exact), ${toArm.size} pending, " +
                    "$overdueCount overdue and staggered"
            )
            // Counts only the follow-up alarms, not the due-time prompts re-armed above.
            armedCount
        } catch (e: Throwable) {
            // Losing this reconciliation is not fatal: the next rebuild tries again.
            Log.e(TAG, "reschedule failed", e)
            0
        }
    }

    // ---------------------------------------------------------------------
    // Safety net: due-time prompts
    // ---------------------------------------------------------------------

    /**
     * Re-arm the due-time prompts that [DueNowPolicy] says are still owed, out of
     * the follow-ups already reminded but not yet due and [unreminded].
     *
     * @return the number of prompts re-armed, or 0 on failure.
     */
    private suspend fun rearmDueNow(
        app: Context,
        dao: FollowupDao,
        unreminded: List<FollowupEntity>
    ): Int {
        return try {
            val now = System.currentTimeMillis()
            val reminded = dao.remindedNotYetDue(now, 80)
            val toRearm = DueNowPolicy.toRearm(reminded, unreminded, now)
            for (followup in toRearm) armDueNow(app, followup)
            if (toRearm.isNotEmpty()) Log.i(TAG, "reschedule: ${toRearm.size} due-time prompts re-armed")
            toRearm.size
        } catch (e: Throwable) {
            Log.e(TAG, "due-time prompts not re-armed", e)
            0
        }
    }

    /**
     * Arm the due-time prompt for one follow-up, if [DueNowPolicy.owesPrompt]
     * says it is still owed. Exact when permitted, inexact otherwise; a failure
     * is logged, not thrown.
     */
    fun armDueNow(context: Context, followup: FollowupEntity) {
        val app = context.applicationContext
        // Checked here as well, so direct callers get the same guard as rearmDueNow.
        if (!DueNowPolicy.owesPrompt(followup, System.currentTimeMillis())) return
        val alarmManager = ExactAlarms.manager(app) ?: return
        val intent = nowPendingIntent(app, followup.id) ?: return
        try {
            if (ExactAlarms.canScheduleExact(app)) {
                // The prompt fires at dueAt itself, with no 15s floor. A due time already past
                // fires promptly.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, followup.dueAt, intent)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, followup.dueAt, intent)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "due-time prompt for ${followup.id} not armed: ${e.javaClass.simpleName}")
        }
    }

    private fun nowPendingIntent(app: Context, followupId: String): PendingIntent? {
        return try {
            // This builder differs from firePendingIntent only in action, data and request band.
            // Cancelling one never touches the other.
            val intent = Intent(app, FollowupAlarmReceiver::class.java)
                .setAction(ACTION_FOLLOWUP_NOW)
                // Unique data keeps this PendingIntent distinct from the set-phase
                // alarm for the same id under filterEquals, in addition to the
                // distinct request code below.
                .setData(Uri.parse("callertracker://followup-now/$followupId"))
                .putExtra(EXTRA_FOLLOWUP_ID, followupId)
            PendingIntent.getBroadcast(
                app,
                // Its own 61000..61899 band, apart from firePendingIntent's 60000..60899.
                ((followupId.hashCode() and 0x7FFFFFFF) % 900) + 61000,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } catch (e: Throwable) {
            Log.e(TAG, "due-time PendingIntent for $followupId failed", e)
            null
        }
    }

    // ---------------------------------------------------------------------
    // Watching
    // ---------------------------------------------------------------------

    /** Ask for a debounced rebuild, starting the watcher if it is not running yet. */
    fun requestReschedule(context: Context) {
        startWatching(context)
        // tryEmit never suspends here. With no subscriber yet, the request is dropped, not
        // buffered; the immediate rebuild launched by startWatching covers that gap.
        rescheduleRequests.tryEmit(Unit)
    }

    /**
     * Make the alarm set track the database: reschedule whenever the `followups`
     * table changes, however that change happens.
     *
     * Safe to call any number of times; only the first call starts the watcher.
     */
    fun startWatching(context: Context) {
        // compareAndSet lets only one caller through, even when calls race, so the collector and
        // observer are registered once.
        if (!watchStarted.compareAndSet(false, true)) return
        val app = context.applicationContext

        // Debounced consumption: a burst of writes collapses into a single
        // rebuild instead of one per write.
        scope.launch {
            // collectLatest cancels the pending delay, or a rebuild still running, whenever a new
            // request arrives. The rebuild therefore starts 400 ms after the last request of a
            // burst.
            rescheduleRequests.collectLatest {
                delay(WATCH_DEBOUNCE_MILLIS)
                rescheduleAll(app)
            }
        }

        scope.launch {
            try {
                val tracker = AppDatabase.get(app).invalidationTracker
                tracker.addObserver(object : InvalidationTracker.Observer(arrayOf("followups")) {
                    // Fires for any change to the followups table, including writes made by this
                    // object's own sweep. The debounce absorbs the resulting echo.
                    override fun onInvalidated(tables: Set<String>) {
                        // tryEmit: called from Room's invalidation thread, which
                        // must never block. DROP_OLDEST coalesces any burst.
                        rescheduleRequests.tryEmit(Unit)
                    }
                })
                Log.i(TAG, "watching followups for alarm changes")
            } catch (e: Throwable) {
                Log.e(TAG, "could not observe followups", e)
            }
        }

        // One rebuild right away, independent of any table change.
        scope.launch { rescheduleAll(app) }
    }

    // ---------------------------------------------------------------------
    // Permission surface
    // ---------------------------------------------------------------------

    /** Whether exact alarms are currently refused. */
    fun needsExactAlarmPermission(context: Context): Boolean {
        val app = context.applicationContext
        return !ExactAlarms.canScheduleExact(app)
    }

    /** The Settings intent for granting exact alarms, for the permission card. */
    fun exactAlarmSettingsIntent(context: Context): Intent? {
        val app = context.applicationContext
        return ExactAlarms.settingsIntent(app)
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    /**
     * The PendingIntent for one follow-up's alarm. Derived deterministically from
     * the id so that re-arming an alarm (a reschedule) replaces the previous one.
     *
     * Returns null rather than throwing if construction fails, so one follow-up
     * whose PendingIntent cannot be built only skips that row.
     */
    private fun firePendingIntent(app: Context, followupId: String): PendingIntent? {
        return try {
            val intent = Intent(app, FollowupAlarmReceiver::class.java)
                .setAction(ACTION_FOLLOWUP_DUE)
                // Data makes the intent unique per follow-up under filterEquals,
                // so two alarms can never collapse into one PendingIntent even
                // if their request codes collided.
                .setData(Uri.parse("callertracker://followup/$followupId"))
                .putExtra(EXTRA_FOLLOWUP_ID, followupId)
            PendingIntent.getBroadcast(
                app,
                requestCode(followupId),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } catch (e: Throwable) {
            Log.e(TAG, "PendingIntent for $followupId failed", e)
            null
        }
    }

    /**
     * A stable, non-negative int derived from the id: 900 request codes in the
     * 60000..60899 band. A collision is harmless because the data URI alone
     * already keeps the intents distinct under filterEquals.
     */
    private fun requestCode(followupId: String): Int =
        ((followupId.hashCode() and 0x7FFFFFFF) % 900) + 60000

    /** Schedule changes within this window coalesce into one rebuild. */
    private const val WATCH_DEBOUNCE_MILLIS = 400L

    /* ------------------------------------------------------------------ *
     * Exact-alarm coverage warning
     *
     * When exact alarms are not available the alarm is armed inexactly and may
     * fire late. So when the platform is degrading us, say so in the open.
     * ------------------------------------------------------------------ */

    /**
     * Remember whether an exact or an inexact alarm was armed, and post or clear
     * the coverage warning accordingly.
     *
     * An exact alarm clears a warning that was posted. An inexact one posts the
     * warning at most once every [WARN_INTERVAL_MILLIS] (12 hours).
     */
    private const val PREFS = "caller_tracker_alarms"
    private const val KEY_LAST_WARNED_AT = "exact_alarm_warned_at"
    private const val WARN_INTERVAL_MILLIS = 12 * 60 * 60 * 1000L

    private fun noteExactAlarmState(app: Context, exact: Boolean) {
        try {
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (exact) {
                // Restored — drop the warning if one was up.
                if (prefs.getLong(KEY_LAST_WARNED_AT, 0L) != 0L) {
                    prefs.edit().remove(KEY_LAST_WARNED_AT).apply()
                    FollowupNotifier.cancelExactAlarmWarning(app)
                }
                return
            }
            val now = System.currentTimeMillis()
            val last = prefs.getLong(KEY_LAST_WARNED_AT, 0L)
            // The initial 0 means the first inexact arm always warns. After a warning at T,
            // inexact arms stay silent until T+12h.
            if (now - last < WARN_INTERVAL_MILLIS) return
            // The time is stored before posting, so a repeat is throttled even if posting throws.
            prefs.edit().putLong(KEY_LAST_WARNED_AT, now).apply()
            FollowupNotifier.postExactAlarmWarning(app)
        } catch (e: Throwable) {
            // A warning must never break the arming it piggybacks on.
            Log.w(TAG, "could not report alarm degradation: ${e.javaClass.simpleName}")
        }
    }
}
