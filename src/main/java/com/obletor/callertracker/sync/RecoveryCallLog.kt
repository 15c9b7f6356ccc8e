package com.obletor.callertracker.sync

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import android.util.Log
import androidx.core.content.ContextCompat
import com.obletor.callertracker.data.CallType
import com.obletor.callertracker.util.Phone
import kotlin.math.abs

/**
 * Looks up a session's call in the system call log, to recover its duration and type.
 *
 * **Best effort.** Needs `READ_CALL_LOG`; without it, or when nothing plausible is found,
 * the lookup returns `null`.
 */
object RecoveryCallLog {

    private const val TAG = "RecoveryCallLog"

    /** A call-log entry matched to a session. */
    data class Match(val durationSec: Int, val callType: String, val loggedAt: Long)

    /** Whether the call log may be read. */
    fun canRead(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The most plausible call-log entry for this session: same number (last-10), with a start
     * no earlier than `startedAt - CLOCK_GRACE_MS`, preferring the one closest to `startedAt`.
     *
     * The grace lets an entry whose `date` slightly precedes `startedAt` still match.
     *
     * Returns null when call-log access is missing or nothing plausible is found.
     */
    fun lookup(context: Context, phone: String, startedAt: Long): Match? {
        if (!canRead(context)) {
            Log.i(TAG, "READ_CALL_LOG not granted; recovering without a duration")
            return null
        }
        val wanted = Phone.last10(phone)
        // A number with no digits to compare gives no key to match on, so the query is skipped.
        if (wanted.isEmpty()) return null

        return try {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.DURATION,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                ),
                "${CallLog.Calls.DATE} >= ?",
                arrayOf((startedAt - CLOCK_GRACE_MS).toString()),
                "${CallLog.Calls.DATE} ASC",
            )?.use { c ->
                val numIdx = c.getColumnIndex(CallLog.Calls.NUMBER)
                val durIdx = c.getColumnIndex(CallLog.Calls.DURATION)
                val typeIdx = c.getColumnIndex(CallLog.Calls.TYPE)
                val dateIdx = c.getColumnIndex(CallLog.Calls.DATE)
                // Number and date are needed to match. Duration and type fall back to 0 and
                // "unknown". This return leaves lookup entirely, and use still closes the cursor.
                if (numIdx < 0 || dateIdx < 0) return null

                var best: Match? = null
                var bestGap = Long.MAX_VALUE
                var scanned = 0
                // Rows arrive oldest first from the cutoff, so only the 60 entries nearest the
                // cutoff are checked. A much later entry further down is not reached.
                while (c.moveToNext() && scanned < MAX_ROWS_SCANNED) {
                    scanned++
                    if (Phone.last10(c.getString(numIdx)) != wanted) continue
                    val date = c.getLong(dateIdx)
                    // This repeats the query's selection, so the cutoff holds for whatever rows
                    // the provider returns.
                    if (date < startedAt - CLOCK_GRACE_MS) continue
                    // Example: startedAt 10_000 gives a cutoff of 5_000. Entries at 7_000 (gap
                    // 3_000) and 12_000 (gap 2_000) both pass, and 12_000 wins. An entry at 4_000
                    // is excluded.
                    val gap = abs(date - startedAt)
                    // Non-strict <= keeps the last row seen on a tie, which is the newer one.
                    if (gap <= bestGap) {
                        bestGap = gap
                        best = Match(
                            durationSec = if (durIdx >= 0) c.getInt(durIdx).coerceAtLeast(0) else 0,
                            callType = if (typeIdx >= 0) CallType.fromCallLogType(c.getInt(typeIdx)) else "unknown",
                            loggedAt = date,
                        )
                    }
                }
                best
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "call log query denied: ${e.message}")
            null
        } catch (t: Throwable) {
            Log.w(TAG, "call log query failed: ${t.javaClass.simpleName}: ${t.message}")
            null
        }
    }

    // Bounded scan of the oldest rows after the cutoff.
    private const val MAX_ROWS_SCANNED = 60

    // How far before startedAt a call-log date may lie and still match.
    private const val CLOCK_GRACE_MS = 5_000L
}
