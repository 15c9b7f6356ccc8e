package com.obletor.callertracker.call

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.PendingCall
import com.obletor.callertracker.data.local.PendingCallDao
import com.obletor.callertracker.service.CallMonitorService
import com.obletor.callertracker.sync.RecoveryCallLog
import com.obletor.callertracker.util.Phone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The one place every call in the app is made from.
 *
 * Before a call is allowed to start, [place]:
 *
 *   1. checks that the call permissions were granted ([CallPermissions.canPlaceCalls]);
 *   2. records the call — a `pending_calls` breadcrumb, then the monitor service;
 *   3. rolls the breadcrumb back if the dial fails (no dialer, a denied
 *      permission, any other exception);
 *   4. reuses an open breadcrumb for a repeated dial of the same lead and number
 *      inside [REDIAL_WINDOW_MS], unless the call log shows the first dial has
 *      already ended.
 *
 * `ACTION_CALL` opens the dialer; it does not promise that the call connects.
 */
object CallPlacer {

    private const val TAG = "CallPlacer"

    /**
     * The placer's own scope, so the breadcrumb write and the dial are not tied
     * to the lifecycle of the screen that asked for them.
     *
     * SupervisorJob so one failed dial does not cancel the next.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Longest E.164 number. */
    private const val MAX_DIALABLE_DIGITS = 15

    /**
     * Shortest number accepted: emergency lines are three digits (100, 101,
     * 999, 911). Anything shorter is rejected as garbage.
     */
    private const val MIN_DIALABLE_DIGITS = 3

    /**
     * Characters a human uses to format a number: spaces (plain, and the
     * non-breaking space), tabs, brackets, dashes, dots.
     */
    private const val FORMATTING_CHARS = " ()-.\t\u00A0\u2010\u2011\u2012\u2013\u2014"

    /**
     * Place a call to [phone] for [leadId] from any [Context].
     *
     * [CallResult.PermissionRequired] is returned to the caller here; unlike
     * [placeFrom], nothing routes to onboarding.
     *
     * Suspends, because the breadcrumb is written before the dial and that
     * write is I/O.
     */
    suspend fun place(
        context: Context,
        leadId: Long,
        phone: String?,
    ): CallResult {
        // Everything except the final startActivity uses the application context, so the database
        // and service calls do not hold the caller.
        val app = context.applicationContext

        // Practice leads have no telephone behind them: they are simulated, and
        // never reach the permission check, the breadcrumb, the monitor or the dial.
        if (PracticeCall.isPracticeLead(app, leadId)) {
            return PracticeCall.simulate(context, leadId, phone)
        }

        // (1) The permission. Refuse before anything is written: a breadcrumb that can
        //     never be measured must not sit in the outbox.
        if (!CallPermissions.canPlaceCalls(app)) {
            // canPlaceCalls can be false while missing() is empty. The full REQUIRED list is then
            // reported, so the result never carries an empty list.
            val missing = CallPermissions
                .missing(app)
                .ifEmpty { CallPermissions.REQUIRED }
            Log.w(TAG, "CALL_PHONE not granted; not dialling. missing=$missing")
            return CallResult.PermissionRequired(missing)
        }

        // The stored number (trimmed) is what the breadcrumb and the monitor carry;
        // the normalised one is what is handed to the dialer.
        val displayedNumber = phone?.trim().orEmpty()
        val dialNumber = normaliseForDial(displayedNumber)
        if (dialNumber == null) {
            Log.w(TAG, "lead $leadId has no dialable number")
            return CallResult.InvalidNumber(phone)
        }

        val dao = AppDatabase.get(app).pendingCallDao()

        // (2) The breadcrumb is written BEFORE the dial. If it cannot be written,
        //     the call is refused.
        //
        //     NonCancellable so the write, the dial and any rollback complete even
        //     when the caller's coroutine is cancelled.
        val app2 = app
        // The value of this block is what place returns, so every branch inside it, including the
        // early exit from the catch below, must yield a CallResult.
        return withContext(NonCancellable) {
            // Read once. The same value is used for the redial window check and as the new row's
            // startedAt.
            val now = System.currentTimeMillis()
            val breadcrumb: Breadcrumb = try {
                withContext(Dispatchers.IO) {
                    openBreadcrumb(app2, dao, leadId, displayedNumber, now)
                }
            } catch (e: Exception) {
                Log.e(TAG, "could not write the pending_calls breadcrumb; refusing to dial", e)
                // Returns from the NonCancellable block only. Nothing has been started yet, so no
                // monitor runs and no dial happens.
                return@withContext CallResult.Failed(e)
            }

            // Back on the main thread, which is what `startActivity` wants.
            withContext(Dispatchers.Main.immediate) {
                // (2, continued) The monitor. A monitor that cannot start is logged,
                //     but must never block the call.
                val monitored: Boolean = try {
                    // For a reused breadcrumb this is the first dial's id and start time, not now.
                    CallMonitorService.start(app2, leadId, displayedNumber, breadcrumb.id, breadcrumb.startedAt)
                    true
                } catch (e: Exception) {
                    Log.w(TAG, "monitor service refused to start; dialling anyway", e)
                    false
                }

                // (3) The dial itself. `ACTION_CALL`, not `ACTION_DIAL`: with `CALL_PHONE`
                //     granted this places the call directly. Every failure rolls the
                //     breadcrumb back; a SecurityException (permission revoked between
                //     the check above and the dial) is reported as `PermissionRequired`.
                val intent = Intent(Intent.ACTION_CALL, Uri.fromParts("tel", dialNumber, null))
                // A Context that is not an Activity, or one that is finishing or destroyed, cannot
                // start the dialer inside an existing task.
                if (!isLiveActivity(context)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                try {
                    // Launched from the caller's context, not app, so a live activity starts the
                    // dialer in its own task.
                    context.startActivity(intent)
                    Log.i(TAG, "dialled lead=$leadId crumb=${breadcrumb.id} monitor=$monitored")
                    CallResult.Placed(
                        breadcrumb.id,
                        leadId,
                        displayedNumber,
                        dialNumber,
                        breadcrumb.startedAt,
                        breadcrumb.reused,
                        monitored,
                    )
                } catch (e: ActivityNotFoundException) {
                    Log.e(TAG, "no dialer handles ACTION_CALL on this device", e)
                    if (!breadcrumb.reused) rollback(dao, breadcrumb.id)
                    CallResult.NoDialer
                } catch (e: SecurityException) {
                    Log.e(TAG, "ACTION_CALL denied", e)
                    if (!breadcrumb.reused) rollback(dao, breadcrumb.id)
                    // Re-read after the failure, because the permission may have been revoked
                    // after the first check.
                    val missing = CallPermissions
                        .missing(app)
                        .ifEmpty { CallPermissions.REQUIRED }
                    CallResult.PermissionRequired(missing)
                } catch (e: Exception) {
                    Log.e(TAG, "ACTION_CALL failed", e)
                    if (!breadcrumb.reused) rollback(dao, breadcrumb.id)
                    CallResult.Failed(e)
                }
            }
        }
    }

    /** [place], given the lead as already loaded by the caller. */
    suspend fun place(
        context: Context,
        lead: LeadEntity,
    ): CallResult = place(context, lead.id, lead.phone)

    /**
     * For a call site that has an [Activity] and no coroutine.
     *
     * Runs [place] on the placer's own scope. A [CallResult.PermissionRequired]
     * result routes to onboarding here (when [routeToOnboarding] is set),
     * whether or not the activity is still alive; [onResult] is only invoked
     * while the activity is neither finishing nor destroyed.
     */
    @JvmStatic
    @JvmOverloads
    fun placeFrom(
        activity: Activity,
        leadId: Long,
        phone: String?,
        routeToOnboarding: Boolean = true,
        onResult: (CallResult) -> Unit = {},
    ) {
        // The scope runs on Main.immediate, so place runs on the caller's thread up to its first
        // suspension.
        scope.launch {
            val result = place(activity, leadId, phone)

            // Routed here, not by the caller, so it happens even when the reaction
            // below is suppressed.
            if (result is CallResult.PermissionRequired && routeToOnboarding) {
                CallPermissions.routeToOnboarding(activity)
            }

            // The activity can be gone by the time the dial completes.
            if (activity.isFinishing || activity.isDestroyed) return@launch
            onResult(result)
        }
    }

    /**
     * Whether the device has something that handles `ACTION_CALL` or
     * `ACTION_DIAL` for a `tel:` URI.
     *
     * A dummy number is used: only the scheme matters for resolution. When the
     * probe itself fails, a dialer is assumed to exist.
     */
    @JvmStatic
    fun hasDialer(context: Context): Boolean = try {
        val uri = Uri.fromParts("tel", "0000000000", null)
        val pm = context.packageManager
        resolves(pm, Intent(Intent.ACTION_CALL, uri)) || resolves(pm, Intent(Intent.ACTION_DIAL, uri))
    } catch (e: Exception) {
        Log.w(TAG, "dialer probe failed; assuming a dialer exists", e)
        true
    }

    private fun resolves(pm: PackageManager, intent: Intent): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, resolveActivity takes ResolveInfoFlags; the int overload is used below
            // that.
            pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(0)) != null
        } else {
            @Suppress("DEPRECATION")
            pm.resolveActivity(intent, 0) != null
        }

    /**
     * Reduce what a person typed to something `tel:` will accept, or report
     * that it is not a number at all.
     *
     * The number is cut at the first character that is neither a digit, a
     * formatting character, nor a leading `+`; the digits of what is left must
     * number between [MIN_DIALABLE_DIGITS] and [MAX_DIALABLE_DIGITS] and must
     * not all be zero.
     *
     * Returns null when nothing dialable remains.
     */
    internal fun normaliseForDial(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null

        var end = trimmed.length
        for (i in trimmed.indices) {
            val c = trimmed[i]
            // A '+' is allowed only as the first character, and any later '+' ends the number.
            // "555-1234 x89" is cut at 'x', so the extension digits are never dialled.
            if (c !in '0'..'9' && c !in FORMATTING_CHARS && !(c == '+' && i == 0)) {
                end = i
                break
            }
        }
        val head = trimmed.substring(0, end)
        val std = Phone.digitsOnly(head)

        // The range applies to the digits left after formatting is removed, not to the typed
        // length.
        if (std.length !in MIN_DIALABLE_DIGITS..MAX_DIALABLE_DIGITS) return null
        // Rejects numbers such as "000", which pass the length check but dial nothing.
        if (std.all { it == '0' }) return null

        // The head starts with the trimmed input, so a leading '+' is kept and the digits follow
        // it.
        return "${if (head.startsWith("+")) "+" else ""}$std"
    }

    /**
     * The breadcrumb for this call, new or reused.
     *
     * An open breadcrumb for the same lead and number, started within
     * [REDIAL_WINDOW_MS], is reused — unless the call log shows its dial has
     * already ended, in which case this dial is a separate attempt.
     *
     * When more than [MAX_OPEN_BREADCRUMBS] rows are open, the oldest excess
     * rows (other than the matching one) are marked resolved.
     */
    private suspend fun openBreadcrumb(
        app: Context,
        dao: PendingCallDao,
        leadId: Long,
        displayedNumber: String,
        now: Long,
    ): Breadcrumb {
        val open = dao.getUnresolved()

        val breadcrumb = open.firstOrNull { crumb ->
            crumb.leadId == leadId &&
                Phone.sameNumber(crumb.phone, displayedNumber) &&
                (now - crumb.startedAt) in 0..REDIAL_WINDOW_MS
        }
        val crumb = when {
            breadcrumb == null -> {
                null
            }
            firstDialHasAlreadyEnded(app, breadcrumb) -> {
                Log.i(TAG, "breadcrumb ${breadcrumb.id} already has a finished call; this dial is a separate attempt")
                null
            }
            else -> {
                breadcrumb
            }
        }

        // Counted before this dial's insert, so up to MAX_OPEN_BREADCRUMBS + 1 rows can be open
        // afterwards. For example, 22 open rows give an excess of 2, and two rows are retired in
        // the order getUnresolved returns them.
        val excess = open.size - MAX_OPEN_BREADCRUMBS
        if (excess > 0) {
            open.asSequence()
                .filterNot { breadcrumb != null && it.id == breadcrumb.id }
                .take(excess)
                .forEach {
                    Log.w(TAG, "retiring breadcrumb ${it.id}: more than $MAX_OPEN_BREADCRUMBS open")
                    dao.markResolved(it.id)
                }
        }

        if (crumb != null) {
            Log.i(TAG, "reusing open breadcrumb ${crumb.id} for lead $leadId (double tap)")
            return Breadcrumb(crumb.id, crumb.startedAt, reused = true)
        }

        val created = PendingCall(
            leadId = leadId,
            phone = displayedNumber,
            startedAt = now,
            resolved = false,
        )
        // The id returned by insert is the one the monitor, the result and any rollback refer to.
        val id = dao.insert(created)
        return Breadcrumb(id, now, reused = false)
    }

    /**
     * Whether the system call log already has an entry for the dial behind
     * [crumb].
     *
     * False when the call log cannot be read, and false when the lookup throws.
     */
    private fun firstDialHasAlreadyEnded(app: Context, crumb: PendingCall): Boolean {
        if (!RecoveryCallLog.canRead(app)) return false

        // Looked up by the dialable form of the number, falling back to the stored one.
        val natural = normaliseForDial(crumb.phone)
        return try {
            RecoveryCallLog.lookup(app, natural ?: crumb.phone, crumb.startedAt) != null
        } catch (t: Throwable) {
            Log.w(TAG, "could not check the call log for breadcrumb ${crumb.id}", t)
            false
        }
    }

    /**
     * Best-effort removal of a breadcrumb whose dial failed. This must never
     * itself throw out of the call path.
     */
    private suspend fun rollback(dao: PendingCallDao, pendingCallId: Long) {
        try {
            withContext(kotlinx.coroutines.NonCancellable + Dispatchers.IO) {
                dao.markResolved(pendingCallId)
            }
        } catch (e: Exception) {
            Log.w(TAG, "could not roll back breadcrumb $pendingCallId", e)
        }
    }

    /**
     * Whether [context] is an [Activity] that is neither finishing nor
     * destroyed. Anything else needs `FLAG_ACTIVITY_NEW_TASK` to start the dialer.
     */
    private fun isLiveActivity(context: Context): Boolean = context is Activity &&
        !context.isFinishing &&
        !context.isDestroyed

    /**
     * startedAt is the original row's time when reused is true.
     */
    private data class Breadcrumb(val id: Long, val startedAt: Long, val reused: Boolean)

    /**
     * A second dial of the same lead and number inside this window reuses the
     * first dial's open breadcrumb instead of writing a new one.
     */
    const val REDIAL_WINDOW_MS = 5_000L

    /** More open breadcrumbs than this and the oldest are retired. */
    const val MAX_OPEN_BREADCRUMBS = 20
}
