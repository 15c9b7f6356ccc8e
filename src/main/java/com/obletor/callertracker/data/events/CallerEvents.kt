package com.obletor.callertracker.data.events

import android.content.Context
import android.util.Log
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.CallerEventEntity
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.V2Mappers
import com.obletor.callertracker.data.sync.SyncCursor
import com.obletor.callertracker.sync.SyncScheduler
import com.obletor.callertracker.ui.today.TodayConfig
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Writes caller-flow events to the local event queue, from where the sync picks
 * them up.
 */
object CallerEvents {

    /**
     * SyncCursor raw key holding the last "userId:dayStart" stamp for which shift_started was
     * queued.
     */
    const val KEY_SHIFT_STARTED_DAY = "shift_started_day"

    private const val TAG = "CallerEvents"

    /**
     * Queues one event and returns its id, or null when it could not be queued.
     * With [requestSync] (default on) a sync is kicked right after the row is queued.
     */
    suspend fun record(
        context: Context,
        type: String,
        payload: Map<String, Any?>? = null,
        at: Long = System.currentTimeMillis(),
        requestSync: Boolean = true,
    ): String? {
        val ctx = context.applicationContext
        val id = UUID.randomUUID().toString()
        val entity = CallerEventEntity(
            uuid = id,
            type = type,
            at = at,
            payloadJson = V2Mappers.encodeJson(ApiClientV2.moshi, payload),
        )
        // Queue first; a failure here must never take down the caller.
        return try {
            AppDatabase.get(ctx).callerEventDao().insert(entity)
            // If syncNow throws, the row is already queued, so the id is still returned and the
            // row is left for a later sync.
            if (requestSync) {
                try {
                    SyncScheduler.syncNow(ctx)
                } catch (t: Throwable) {
                    Log.w(TAG, "queued $type but could not request a sync: ${t.javaClass.simpleName}")
                }
            }
            id
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.w(TAG, "could not record $type: ${t.javaClass.simpleName}")
            null
        }
    }

    /** Queues the start of a shift. */
    suspend fun shiftStarted(context: Context, at: Long = System.currentTimeMillis()): String? =
        record(context, "shift_started", at = at)

    /**
     * Queues `shift_started` at most once per working day for the signed-in user.
     * The once-per-day guarantee is a day-stamp written after the queue, so a queue
     * failure leaves no stamp and the next call retries. Returns the queued event id,
     * or null when nothing was queued.
     */
    suspend fun ensureShiftStartedToday(
        context: Context,
        nowMillis: Long = System.currentTimeMillis(),
    ): String? = withContext(Dispatchers.IO) {
        // The store reads and writes below run on the IO dispatcher, whichever thread the caller
        // uses.
        val ctx = context.applicationContext
        // A logged-out user or an unreadable session ends the call with null, and nothing is
        // queued.
        val userId = try {
            TokenStore.get(ctx).let { if (it.isLoggedIn) it.userId else null }
        } catch (t: Throwable) {
            Log.w(TAG, "session unreadable: ${t.javaClass.simpleName}")
            null
        } ?: return@withContext null

        val window = try {
            TodayConfig.dayWindow(ctx, nowMillis)
        } catch (t: CancellationException) {
            // Rethrown so that cancelling the coroutine is not swallowed and logged as a
            // working-day failure.
            throw t
        } catch (t: Throwable) {
            Log.w(TAG, "could not resolve the working day: ${t.javaClass.simpleName}")
            return@withContext null
        }
        // User-prefixed so another user does not inherit the previous user's start.
        val stamp = "$userId:${window.startMillis}"

        // One lock for the whole check→queue→stamp so concurrent callers cannot both queue.
        shiftStartedLock.withLock {
            val stored = try {
                SyncCursor.getRaw(ctx, KEY_SHIFT_STARTED_DAY)
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                // The stamp is unreadable; skip this time rather than risk a duplicate start.
                Log.w(TAG, "could not read the shift day-stamp: ${t.javaClass.simpleName}")
                return@withContext null
            }
            // The same user already queued a start for this working day.
            if (stored == stamp) return@withContext null

            // A null here means nothing was queued and no stamp is written, so the next call tries
            // again.
            val id = shiftStarted(ctx, at = nowMillis) ?: return@withContext null
            try {
                SyncCursor.putRaw(ctx, KEY_SHIFT_STARTED_DAY, stamp)
            } catch (t: Throwable) {
                // Queued but unstamped: the next call queues again.
                Log.w(TAG, "shift_started queued but the day-stamp did not stick")
            }
            Log.i(TAG, "shift_started queued for the working day starting $stamp")
            id
        }
    }

    /** Queues a lead created from an inbound call. */
    suspend fun leadCreatedFromInbound(
        context: Context,
        phone: String,
        name: String?,
        at: Long = System.currentTimeMillis(),
    ): String? =
        record(
            context,
            "lead_created_from_inbound",
            mapOf(
                "phone" to phone,
                "name" to name?.trim()?.takeIf { it.isNotEmpty() },
            ),
            at = at,
        )

    /**
     * Serialises the shift day-stamp check→queue→stamp. A Mutex because the guarded
     * work suspends.
     */
    private val shiftStartedLock = Mutex()
}
