package com.obletor.callertracker.calllog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.provider.CallLog
import android.util.Log
import com.obletor.callertracker.data.CallType
import com.obletor.callertracker.data.local.PendingCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Reads the single most-recent row of `CallLog.Calls` after a PSTN call ends
 * and converts it into a [CallLogResult] suitable for populating a `CallLog`
 * entity.
 *
 * The freshly-read row is correlated with the call through its `date` and
 * number; the query itself never filters by `CallLog.Calls.NUMBER`.
 *
 * Failures funnel into a structured [CallLogResult] instead of throwing:
 * - [hasReadCallLogPermission] false → [CallLogOutcome.PERMISSION_DENIED]
 *   via [CallLogResult.fallback].
 * - Empty result set, query exception, OEM-protected provider → matching
 *   outcome via [CallLogResult.fallback].
 *
 * All ContentResolver work runs on [Dispatchers.IO]; the caller can invoke
 * from any coroutine context.
 *
 * ## Retry policy
 *
 * The OEM sometimes lags before persisting the call-log row, so a single
 * read often comes up empty even on a fully working device. We poll up to
 * five times, waiting [CallLogRetryPolicy.delayBeforeAttemptMs] before each
 * attempt.
 */
object CallLogReader {

    private const val TAG = "CallLogReader"

    /** Default number of recent call-log rows [recentInbound] scans. */
    const val RECOVERY_SCAN_LIMIT = 40

    /**
     * Column indexes are looked up by name, so the order of this projection does not matter to the
     * readers.
     */
    private val PROJECTION = arrayOf(
        CallLog.Calls.NUMBER,
        CallLog.Calls.DURATION,
        CallLog.Calls.TYPE,
        CallLog.Calls.DATE,
    )

    /**
     * Poll the call log waiting for a fresh matching row.
     *
     * Whether a row belongs to this call is decided by [CallLogMatcher]
     * from [phone], [startedAtMillis] and [baselineEntryDateMillis].
     *
     * @param phone the number that was dialed, used to identify the call.
     * @param startedAtMillis when the call was placed, used to identify it
     *   and to reject stale rows left behind by OEM log lag.
     * @param baselineEntryDateMillis the newest call-log row's date captured
     *   **before** the dial; any row at or before it has already been seen
     *   by a previous reconcile and must not masquerade as this call.
     */
    suspend fun read(
        context: Context,
        phone: String,
        startedAtMillis: Long,
        baselineEntryDateMillis: Long = 0L,
    ): CallLogResult = withContext(Dispatchers.IO) {
        // Only the application context is used past this point, across up to five suspending
        // delays.
        val app = context.applicationContext

        // Permission gate: READ_CALL_LOG is a runtime permission; if the
        // user tapped "Don't ask again" or the OEM revoked it after grant,
        // calling ContentResolver.query throws SecurityException. Return a
        // clean fallback result so the UI still shows the call.
        if (!hasReadCallLogPermission(app)) {
            Log.w(TAG, "READ_CALL_LOG not granted; falling back to duration 0 / unknown")
            return@withContext CallLogResult.fallback(
                outcome = CallLogOutcome.PERMISSION_DENIED,
                queriesUsed = 0,
            )
        }

        // Bounded retry: the OEM persists call-log rows asynchronously, so
        // a single query at hang-up time often returns nothing on a fully
        // working device.
        var sawFailure = false
        // These flags only pick the final outcome and do not shorten polling.
        var sawNoMatch = false
        // Attempts are numbered from 1 for logs and results. The zero-based idx is what the retry
        // policy takes to choose each delay.
        repeat(5) { idx ->
            val attempt = idx + 1
            delay(CallLogRetryPolicy.delayBeforeAttemptMs(idx))

            // Only Denied ends the loop early. Failed and Empty fall through to the next attempt
            // after its delay.
            when (val queryOutcome = queryLatest(app)) {
                QueryOutcome.Denied -> {
                    // Permission could have been revoked between the
                    // initial check and the query — handle defensively.
                    Log.w(TAG, "READ_CALL_LOG revoked mid-poll on attempt $attempt")
                    return@withContext CallLogResult.fallback(
                        outcome = CallLogOutcome.PERMISSION_DENIED,
                        queriesUsed = attempt,
                    )
                }

                is QueryOutcome.Failed -> {
                    Log.w(TAG, "call log query failed on attempt $attempt", queryOutcome.cause)
                    // A failed query is remembered but polling continues. A later attempt may
                    // still succeed.
                    sawFailure = true
                }

                QueryOutcome.Empty -> {
                    Log.d(TAG, "call log empty on attempt $attempt")
                }

                is QueryOutcome.Row -> {
                    val entry = queryOutcome.entry
                    // A rejected row does not stop polling. A later attempt may see a newer row
                    // once the OEM writes this call's entry.
                    if (CallLogMatcher.matches(entry, phone, startedAtMillis, baselineEntryDateMillis)) {
                        Log.d(
                            TAG,
                            "matched call log row on attempt $attempt: " +
                                "duration=${entry.durationSec}s type=${entry.type}",
                        )
                        // durationSec is already clamped to the Int range by readCursor, and
                        // callType is derived from the raw TYPE value.
                        return@withContext CallLogResult(
                            durationSec = entry.durationSec,
                            callType = CallType.fromCallLogType(entry.type),
                            outcome = CallLogOutcome.MATCHED,
                            entryDateMillis = entry.dateMillis,
                            entryNumber = entry.number,
                            queriesUsed = attempt,
                        )
                    } else {
                        // The row is newest but not this call's. It may be stale or left over from
                        // a previous call.
                        sawNoMatch = true
                    }
                }
            }
        }

        // A row that was seen but rejected on any attempt outranks query failures, which outrank
        // an empty log. So one rejected row followed by four failed queries still reports
        // NO_MATCH.
        val finalOutcome = when {
            sawNoMatch -> CallLogOutcome.NO_MATCH
            sawFailure -> CallLogOutcome.QUERY_FAILED
            else -> CallLogOutcome.EMPTY_LOG
        }
        Log.w(
            TAG,
            "no call log match after 5 attempts " +
                "($finalOutcome); using duration 0 / unknown",
        )
        // The attempt count must stay equal to the repeat count above; both are the literal 5.
        CallLogResult.fallback(
            outcome = finalOutcome,
            queriesUsed = 5,
        )
    }

    /** Convenience overload that reads the call identity straight off a [PendingCall]. */
    suspend fun read(context: Context, pendingCall: PendingCall): CallLogResult =
        read(context, pendingCall.phone, pendingCall.startedAt)

    /**
     * Poll for the call-log row of an *inbound* call once it has been
     * answered, missed, or rejected.
     *
     * Unlike the outgoing [read] path there is no pending-call row to
     * baseline against, so correlation rides on [InboundCallLogMatcher]:
     * the known number of the call plus the time the phone began ringing.
     * The call type of a matched row comes from
     * [InboundCallLogMatcher.callTypeFor].
     *
     * Degrades to a permission-denied fallback exactly like the outgoing
     * path when `READ_CALL_LOG` is absent.
     *
     * @param knownNumber the number captured from ringing/offhook, or null when the call state
     *   did not carry it (the row is then matched on type and date alone).
     * @param ringStartedAtMillis when the phone began ringing for this call.
     */
    suspend fun readInbound(
        context: Context,
        knownNumber: String?,
        ringStartedAtMillis: Long,
    ): CallLogResult = withContext(Dispatchers.IO) {
        val app = context.applicationContext

        if (!hasReadCallLogPermission(app)) {
            Log.w(TAG, "READ_CALL_LOG not granted; inbound call reconciled without the log")
            return@withContext CallLogResult.fallback(
                outcome = CallLogOutcome.PERMISSION_DENIED,
                queriesUsed = 0,
            )
        }

        // Same bounded retry as the outgoing path — OEMs persist inbound
        // rows lazily, and the answered-call row is frequently not present
        // the instant the call ends.
        var sawFailure = false
        var sawNoMatch = false
        // Same five-attempt loop and outcome rules as read, but there is no baseline, so only the
        // number and ring start time correlate the row.
        repeat(5) { idx ->
            val attempt = idx + 1
            delay(CallLogRetryPolicy.delayBeforeAttemptMs(idx))

            when (val queryOutcome = queryLatest(app)) {
                QueryOutcome.Denied -> {
                    // A revoked permission ends polling at once. The current attempt number is
                    // reported.
                    return@withContext CallLogResult.fallback(
                        outcome = CallLogOutcome.PERMISSION_DENIED,
                        queriesUsed = attempt,
                    )
                }

                is QueryOutcome.Failed -> {
                    Log.w(TAG, "inbound call log query failed on attempt $attempt", queryOutcome.cause)
                    sawFailure = true
                }

                QueryOutcome.Empty -> {
                    Log.d(TAG, "call log empty on attempt $attempt")
                }

                is QueryOutcome.Row -> {
                    val entry = queryOutcome.entry
                    // The call type comes from the inbound matcher rather than
                    // CallType.fromCallLogType, unlike the outgoing path.
                    if (InboundCallLogMatcher.matches(entry, knownNumber, ringStartedAtMillis)) {
                        return@withContext CallLogResult(
                            durationSec = entry.durationSec,
                            callType = InboundCallLogMatcher.callTypeFor(entry.type),
                            outcome = CallLogOutcome.MATCHED,
                            entryDateMillis = entry.dateMillis,
                            entryNumber = entry.number,
                            queriesUsed = attempt,
                        )
                    } else {
                        sawNoMatch = true
                    }
                }
            }
        }

        val finalOutcome = when {
            sawNoMatch -> CallLogOutcome.NO_MATCH
            sawFailure -> CallLogOutcome.QUERY_FAILED
            else -> CallLogOutcome.EMPTY_LOG
        }
        Log.w(
            TAG,
            "no inbound call log match after 5 attempts " +
                "($finalOutcome)",
        )
        CallLogResult.fallback(
            outcome = finalOutcome,
            queriesUsed = 5,
        )
    }

    /**
     * Newest-first inbound rows with a call-log date strictly after
     * [sinceMillis].
     *
     * Scans at most [limit] rows newest-first and keeps those whose type
     * [InboundCallLogMatcher.isInboundType] accepts.
     *
     * The ContentResolver query is kept simple: fetch all rows after the
     * timestamp newest-first and cap to [limit] in code. On any query
     * error — or a denied `READ_CALL_LOG` — returns what was collected so
     * far (empty without the permission), so the caller never sees a throw.
     *
     * @param sinceMillis only rows with `DATE` strictly after this instant
     *   are considered.
     * @param limit safety cap on how many rows are scanned.
     */
    suspend fun recentInbound(
        context: Context,
        sinceMillis: Long,
        limit: Int = RECOVERY_SCAN_LIMIT,
    ): List<CallLogEntry> = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        if (!hasReadCallLogPermission(app)) return@withContext emptyList()

        // The same list is returned on every exit path, whether the scan completes or stops early.
        val out = ArrayList<CallLogEntry>()
        try {
            // A null cursor yields the empty list rather than a failure.
            val cursor = app.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                PROJECTION,
                "${CallLog.Calls.DATE} > ?",
                arrayOf(sinceMillis.toString()),
                "${CallLog.Calls.DATE} DESC",
            ) ?: return@withContext out

            // use closes the cursor on every exit, including the early return on missing columns.
            cursor.use { c ->
                val numberIdx = c.getColumnIndex(CallLog.Calls.NUMBER)
                val durationIdx = c.getColumnIndex(CallLog.Calls.DURATION)
                val typeIdx = c.getColumnIndex(CallLog.Calls.TYPE)
                val dateIdx = c.getColumnIndex(CallLog.Calls.DATE)
                // Without DATE or TYPE, no row can be filtered by time or direction. The list is
                // still empty at this point, so the caller gets an empty result.
                if (dateIdx < 0 || typeIdx < 0) return@withContext out
                var scanned = 0
                // The limit counts rows scanned, not rows kept. Outgoing or other non-inbound rows
                // use up the budget too, and a limit of zero or less scans nothing.
                while (scanned < limit && c.moveToNext()) {
                    scanned++
                    val type = if (c.isNull(typeIdx)) 0 else c.getInt(typeIdx)
                    if (!InboundCallLogMatcher.isInboundType(type)) continue
                    out.add(
                        CallLogEntry(
                            number = if (numberIdx >= 0 && !c.isNull(numberIdx))
                                c.getString(numberIdx) else null,
                            durationSec = if (durationIdx >= 0 && !c.isNull(durationIdx))
                                c.getLong(durationIdx).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
                            else 0,
                            type = type,
                            dateMillis = if (c.isNull(dateIdx)) 0L else c.getLong(dateIdx),
                        ),
                    )
                }
            }
        } catch (e: SecurityException) {
            // Rows added before the exception are kept and returned. A partial scan is not
            // discarded.
            Log.w(TAG, "inbound scan denied: ${e.message}")
        } catch (t: Throwable) {
            // Any other throwable is logged and swallowed the same way, so recentInbound never
            // throws to its caller.
            Log.w(TAG, "inbound scan failed: ${t.javaClass.simpleName}: ${t.message}")
        }
        out
    }

    /**
     * Newest call-log row's `DATE` in epoch ms, or `0` when the log is
     * empty, unreadable, or `READ_CALL_LOG` is not granted.
     *
     * Read *before* a dial so the post-call reconcile can use it as a
     * baseline: any row newer than this value is, by construction, a row
     * the previous reconcile never saw — which lets back-to-back calls to
     * the same number be told apart reliably.
     *
     * Single read, no retry.
     */
    suspend fun latestEntryDateMillis(context: Context): Long = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        // A missing permission gives the same 0 as an empty log.
        if (!hasReadCallLogPermission(app)) return@withContext 0L
        val outcome = queryLatest(app)
        // Empty, Failed and Denied all collapse to 0, so a 0 baseline does not tell those cases
        // apart.
        if (outcome is QueryOutcome.Row) outcome.entry.dateMillis else 0L
    }

    /** True when the host process can read `CallLog.Calls`. */
    @JvmStatic
    fun hasReadCallLogPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED

    // ------------------------------------------------------------------
    // Internals

    /**
     * The outcome of a single ContentResolver read. `Row` carries the
     * already-extracted scalars — no [android.database.Cursor] is held open
     * across the suspending retry loop above.
     */
    private sealed interface QueryOutcome {
        /**
         * Row carries plain values only, so no cursor survives past readCursor.
         */
        data class Row(val entry: CallLogEntry) : QueryOutcome
        object Empty : QueryOutcome
        object Denied : QueryOutcome
        data class Failed(val cause: Throwable) : QueryOutcome
    }

    private fun queryLatest(context: Context): QueryOutcome {
        val resolver = context.contentResolver
        val uri = CallLog.Calls.CONTENT_URI

        // API 30+ takes sort order and limit through the Bundle overload.
        // Otherwise, or when that query fails, the limit is folded into
        // the sort-order string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The keys are the literal strings of the ContentResolver query-arg constants.
            val bundleAttempt = runCatching {
                val args = Bundle().apply {
                    // Literal keys of ContentResolver.QUERY_ARG_SQL_SORT_ORDER
                    // and ContentResolver.QUERY_ARG_LIMIT.
                    putString("android:query-arg-sql-sort-order", "${CallLog.Calls.DATE} DESC")
                    // FRESH_ROW_LIMIT is 1, so only the newest row by DATE comes back.
                    putInt("android:query-arg-limit", FRESH_ROW_LIMIT)
                }
                // readCursor turns its own exceptions into outcomes. This runCatching mainly
                // catches throws from resolver.query itself.
                readCursor(resolver.query(uri, PROJECTION, args, null))
            }
            // fold is inline, so the return inside onFailure leaves queryLatest directly. A
            // SecurityException from the bundle query never reaches the legacy path.
            val outcome = bundleAttempt.fold(
                onSuccess = { it },
                onFailure = { e ->
                    if (e is SecurityException) return QueryOutcome.Denied
                    QueryOutcome.Failed(e)
                },
            )
            // Fall through to the legacy path only when the bundle query
            // failed for a non-permission reason.
            if (outcome !is QueryOutcome.Failed) return outcome
            // The failure cause is logged at debug level, since the legacy query gets a chance to
            // succeed.
            Log.d(TAG, "bundle query unusable, falling back to sortOrder LIMIT", outcome.cause)
        }

        // Reached below API 30, or on API 30+ after the bundle query failed for a reason other
        // than permission.
        val legacyAttempt = runCatching {
            // The LIMIT clause rides along at the end of the sort order.
            resolver.query(uri, PROJECTION, null, null, "${CallLog.Calls.DATE} DESC LIMIT $FRESH_ROW_LIMIT")
        }
        // The legacy path maps a SecurityException to Denied just as the bundle path does.
        return legacyAttempt.fold(
            onSuccess = { readCursor(it) },
            onFailure = { e ->
                if (e is SecurityException) QueryOutcome.Denied else QueryOutcome.Failed(e)
            },
        )
    }

    /**
     * Extract the fresh newest row into plain values, closing the cursor
     * before returning. Returning data classes (rather than the live cursor)
     * keeps the cursor off the suspending retry loop in [read] /
     * [readInbound], so we never hold native cursor memory open across
     * `delay` boundaries.
     */
    private fun readCursor(cursor: Cursor?): QueryOutcome {
        // A null cursor counts as a failed query, not an empty log, so it feeds QUERY_FAILED
        // rather than EMPTY_LOG.
        if (cursor == null) return QueryOutcome.Failed(IllegalStateException("null cursor"))
        return runCatching {
            cursor.use { c ->
                if (!c.moveToFirst()) return QueryOutcome.Empty
                val numberIdx = c.getColumnIndex(CallLog.Calls.NUMBER)
                val durationIdx = c.getColumnIndex(CallLog.Calls.DURATION)
                val typeIdx = c.getColumnIndex(CallLog.Calls.TYPE)
                val dateIdx = c.getColumnIndex(CallLog.Calls.DATE)
                // Without DATE the row cannot be correlated or used as a baseline, so it is
                // reported as a failure rather than a Row.
                if (dateIdx < 0) {
                    QueryOutcome.Failed(IllegalStateException("call log has no DATE column"))
                } else {
                    QueryOutcome.Row(
                        CallLogEntry(
                            number = if (numberIdx >= 0 && !c.isNull(numberIdx))
                                c.getString(numberIdx) else null,
                            durationSec = if (durationIdx >= 0 && !c.isNull(durationIdx))
                                c.getLong(durationIdx).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
                            else 0,
                            type = if (typeIdx >= 0 && !c.isNull(typeIdx)) c.getInt(typeIdx) else 0,
                            dateMillis = if (c.isNull(dateIdx)) 0L else c.getLong(dateIdx),
                        ),
                    )
                }
            }
        }.getOrElse { e ->
            if (e is SecurityException) QueryOutcome.Denied else QueryOutcome.Failed(e)
        }
    }

    /** Only the newest row is considered fresh. */
    private const val FRESH_ROW_LIMIT = 1
}
