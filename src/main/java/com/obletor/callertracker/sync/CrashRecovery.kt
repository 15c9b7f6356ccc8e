package com.obletor.callertracker.sync

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.PendingCall
import com.obletor.callertracker.oem.ServiceHealth
import com.obletor.callertracker.ui.DispositionActivity
import com.obletor.callertracker.util.Phone
import com.obletor.callertracker.util.PhoneDisplay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException
import kotlin.math.abs

/**
 * Finds calls whose breadcrumb was left unresolved (for example after the
 * process died mid-call) and offers the disposition screen for them, either
 * directly or through a notification.
 */
object CrashRecovery {

    /** Breadcrumbs younger than this are left alone. */
    private const val MIN_AGE_MS = 120_000L

    /** How far apart an attempt and a breadcrumb may start and still match. */
    private const val MATCH_WINDOW_MS = 10 * 60_000L

    /** Breadcrumbs older than this are resolved without an offer. */
    private const val STALE_MS = 24 * 60 * 60_000L

    /** Retention and spacing of the prompt bookkeeping. */
    private const val PROMPT_INTERVAL_MS = 6 * 60 * 60_000L
    /**
     * Longer than STALE_MS, so a purged record belongs to a breadcrumb already resolved as stale.
     */
    private const val PREFS_RETENTION_MS = 7 * 24 * 60 * 60_000L
    private const val HISTORY_RETENTION_MS = 30 * 24 * 60 * 60_000L

    /** How long resolved breadcrumbs are kept. */
    private const val RESOLVED_RETENTION_MS = 7 * 24 * 60 * 60_000L

    /** Offers allowed per breadcrumb. */
    private const val MAX_PROMPTS = 2

    /**
     * Per breadcrumb id: "seen_<id>" holds the last counted offer time (Long), "count_<id>" the
     * counted offers (Int).
     */
    private const val PREFS = "caller_tracker_recovery"
    private const val KEY_SEEN_PREFIX = "seen_"
    private const val KEY_COUNT_PREFIX = "count_"

    /**
     * @param callType the call-log type of the matched call, or "unknown" when
     *   no call-log row was found.
     */
    data class Recovered(
        val call: PendingCall,
        val durationSec: Int,
        val callType: String,
    )

    /** First unresolved breadcrumb that deserves another offer, or null. */
    suspend fun findRecoverable(context: Context): Recovered? = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        /**
         * When logged out, stale breadcrumbs are not aged out either.
         */
        if (!TokenStore.get(app).isLoggedIn) return@withContext null

        val db = AppDatabase.get(app)
        val now = System.currentTimeMillis()

        // Age out what can no longer match anything before reading the table.
        db.pendingCallDao().resolveStaleBefore(now - STALE_MS)

        val unresolved = db.pendingCallDao().getUnresolved()
        if (unresolved.isEmpty()) return@withContext null

        /**
         * Checked once per scan. While it is true, no breadcrumb is offered or closed.
         */
        val monitorAlive = isMonitorServiceRunning(app)
        for (call in unresolved) {
            // Too fresh to judge: the call may still be in progress.
            if (now - call.startedAt < MIN_AGE_MS) continue

            // While the monitor runs it still owns its calls.
            if (monitorAlive) {
                Log.i(TAG, "call monitor is active; deferring recovery of ${call.id}")
                continue
            }

            // A matching attempt closes the breadcrumb even if it was never offered.
            if (hasMatchingAttempt(db, call)) {
                // Already dispositioned; just close the breadcrumb.
                db.pendingCallDao().markResolved(call.id)
                Log.i(TAG, "breadcrumb ${call.id} already dispositioned")
                continue
            }

            val offered = promptCount(app, call.id)
            // With MAX_PROMPTS = 2, a breadcrumb is offered at most twice, not counting repeats
            // inside PROMPT_INTERVAL_MS.
            if (offered >= MAX_PROMPTS) {
                Log.i(TAG, "breadcrumb ${call.id} offered $offered times; not offering again")
                continue
            }

            // Without a call-log row, the offer uses duration 0 and type "unknown".
            val log = RecoveryCallLog.lookup(app, call.phone, call.startedAt)
            return@withContext Recovered(
                call = call,
                durationSec = log?.durationSec ?: 0,
                callType = log?.callType ?: "unknown",
            )
        }
        /**
         * Reached when every breadcrumb was too fresh, deferred, closed or out of budget.
         */
        null
    }

    /** The disposition screen for an offer. */
    fun intentFor(context: Context, recovered: Recovered): Intent =
        Intent(context.applicationContext, DispositionActivity::class.java)
            .putExtra("lead_id", recovered.call.leadId)
            .putExtra("phone", recovered.call.phone)
            .putExtra("started_at", recovered.call.startedAt)
            .putExtra("duration_sec", recovered.durationSec)
            .putExtra("call_type", recovered.callType)
            .putExtra("pending_call_id", recovered.call.id)

    /**
     * Opens the disposition screen for a recoverable call and records the
     * offer. Returns whether the screen was started.
     */
    suspend fun promptIfNeeded(context: Context): Boolean {
        val recovered = try {
            findRecoverable(context)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's scope still cancels instead of it being
            // logged as a scan failure.
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "recovery scan failed: ${t.javaClass.simpleName}: ${t.message}")
            null
        } ?: return false

        return try {
            val intent = intentFor(context, recovered)
            // Starting an activity from a non-Activity context needs a new task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            // The offer is recorded only after startActivity returned. If starting throws, nothing
            // is recorded and the breadcrumb keeps its budget.
            withContext(Dispatchers.IO) { notePrompted(context, recovered.call.id) }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "could not start the disposition screen: ${t.message}")
            false
        }
    }

    /**
     * Posts a notification for a recoverable call instead of opening a screen.
     * The offer is only counted when notifications are enabled.
     */
    suspend fun recoverInBackground(context: Context) {
        val app = context.applicationContext
        val recovered = try {
            findRecoverable(app)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "background recovery failed: ${t.javaClass.simpleName}: ${t.message}")
            null
        } ?: return
        // The cached lead name, if any, labels the notification.
        val cachedName = try {
            // A failed lookup just drops the name; the label falls back to the number.
            AppDatabase.get(app).leadDao().getById(recovered.call.leadId)?.name
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            null
        }
        withContext(Dispatchers.IO) {
            // A blank cached name also falls back to the formatted number.
            val label = cachedName?.takeIf { it.isNotBlank() }
                ?: PhoneDisplay.forList(
                    recovered.call.phone,
                    null,
                    TokenStore.get(app).numberPolicy
                )
            SyncNotifications.postRecoveryPrompt(
                app, recovered.call.id, label, intentFor(app, recovered)
            )
            val deliverable = try {
                NotificationManagerCompat.from(app).areNotificationsEnabled()
            } catch (e: Throwable) {
                Log.w(TAG, "notification state unreadable: ${e.javaClass.simpleName}")
                // An unreadable state is treated as disabled, so the offer is not counted.
                false
            }
            if (deliverable) {
                notePrompted(app, recovered.call.id)
            } else {
                // An offer that cannot be seen does not spend the budget.
                Log.i(TAG, "notifications off; breadcrumb ${recovered.call.id} keeps its budget")
            }
        }
    }

    /** Ages out stale breadcrumbs, then purges old rows and prompt records. */
    suspend fun housekeeping(context: Context) {
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            val db = AppDatabase.get(app)
            val now = System.currentTimeMillis()
            // Staleness uses the start time, the same cutoff as findRecoverable.
            db.pendingCallDao().resolveStaleBefore(now - STALE_MS)
            db.pendingCallDao().purgeResolvedBefore(now - RESOLVED_RETENTION_MS)
            db.attemptDao().purgeSyncedBefore(now - HISTORY_RETENTION_MS)
            purgePromptRecords(app, now)
        }
    }

    // ───────────────────────────── matching ─────────────────────────────

    /**
     * An attempt for the same lead with the same number, started within
     * MATCH_WINDOW_MS of the breadcrumb.
     */
    private suspend fun hasMatchingAttempt(db: AppDatabase, call: PendingCall): Boolean =
        db.attemptDao().observeForLead(call.leadId).first().any { attempt ->
            Phone.sameNumber(attempt.phone, call.phone) &&
                abs(attempt.startedAt - call.startedAt) <= MATCH_WINDOW_MS
        }

    // ─────────────────────────── monitor liveness ───────────────────────────

    private fun isMonitorServiceRunning(context: Context): Boolean = try {
        ServiceHealth.isServiceRunning(context)
    } catch (t: Throwable) {
        Log.w(TAG, "monitor liveness check failed: ${t.javaClass.simpleName}")
        // An unreadable state counts as not running, so recovery is not blocked by it.
        false
    }

    // ──────────────────────── durable, bounded dedup ────────────────────────

    /** Breadcrumb ids already offered. */
    fun promptedCallIds(context: Context): List<Long> = try {
        // Keys whose suffix is not a number are skipped. Any read failure yields an empty list.
        prefs(context).all.keys
            .filter { it.startsWith(KEY_SEEN_PREFIX) }
            .mapNotNull { it.removePrefix(KEY_SEEN_PREFIX).toLongOrNull() }
    } catch (t: Throwable) {
        emptyList()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun promptCount(context: Context, callId: Long): Int = try {
        // A breadcrumb with no record has been offered zero times.
        prefs(context).getInt(KEY_COUNT_PREFIX + callId, 0)
    } catch (t: Throwable) {
        0
    }

    /**
     * Record an offer. A repeat within PROMPT_INTERVAL_MS of the last one is
     * not counted again.
     */
    private fun notePrompted(context: Context, callId: Long) {
        try {
            val prefs = prefs(context)
            val now = System.currentTimeMillis()
            val last = prefs.getLong(KEY_SEEN_PREFIX + callId, 0L)
            // Only a stamp from the past counts as a recent offer.
            val interval = last in 1..now && now - last < PROMPT_INTERVAL_MS
            if (interval) {
                Log.i(TAG, "recovery prompt for $callId repeated inside the window; not counted")
            } else {
                // Count and stamp are written in one edit, so both keys exist for every counted
                // offer.
                prefs.edit()
                    .putInt(KEY_COUNT_PREFIX + callId, prefs.getInt(KEY_COUNT_PREFIX + callId, 0) + 1)
                    .putLong(KEY_SEEN_PREFIX + callId, now)
                    .apply()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "could not record the recovery prompt: ${t.message}")
        }
    }

    private fun purgePromptRecords(context: Context, now: Long) {
        try {
            val prefs = prefs(context)
            // Only "seen_" keys holding a Long older than 7 days are purged. Their "count_" twin
            // with the same id suffix goes with them, so an id never keeps a count without its
            // stamp.
            val doomed = prefs.all
                .filterKeys { it.startsWith(KEY_SEEN_PREFIX) }
                .filterValues { it is Long && now - it >= PREFS_RETENTION_MS }
                .keys
            if (doomed.isNotEmpty()) {
                prefs.edit().apply {
                    for (seen in doomed) {
                        remove(seen)
                        remove(KEY_COUNT_PREFIX + seen.removePrefix(KEY_SEEN_PREFIX))
                    }
                }.apply()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "prompt-record purge failed: ${t.message}")
        }
    }

    private const val TAG = "CrashRecovery"
}
