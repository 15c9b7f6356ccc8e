package com.obletor.callertracker.ui.calling

import android.content.Context
import android.util.Log
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.LockOutcome
import com.obletor.callertracker.data.remote.LockRequest
import com.obletor.callertracker.util.TimeFmt
import java.util.UUID

/**
 * Acquires and extends the server-side lock on a lead and mirrors the result locally.
 *
 * Failures here are non-fatal: when the lock is unavailable the caller continues optimistically.
 */
object LeadLock {

    private const val TAG = "LeadLock"

    /** Lock lifetime requested from the server. */
    const val TTL_SEC = 15 * 60

    /** Interval between lock extensions. */
    const val EXTEND_INTERVAL_MS = 540000L

    /**
     * Both actions request TTL_SEC, 900 s. EXTEND_INTERVAL_MS is 540000 ms, 9 minutes, so each
     * extension lands about 6 minutes before the previous lock would lapse.
     */
    suspend fun acquire(context: Context, leadId: Long): LockOutcome =
        post(context, leadId, "acquire")

    suspend fun extend(context: Context, leadId: Long): LockOutcome =
        post(context, leadId, "extend")

    private suspend fun post(context: Context, leadId: Long, action: String): LockOutcome {
        // The application context is used so nothing below keeps a caller's Activity alive across
        // the suspending calls.
        val app = context.applicationContext
        // A fresh idempotency key per request.
        val request = LockRequest(
            leadId,
            action,
            TTL_SEC,
            UUID.randomUUID().toString(),
        )
        // The server outcome is returned as is. Local mirroring failures below are only logged and
        // never change it.
        val outcome = ApiClientV2.lock(app, request)
        when (outcome) {
            is LockOutcome.Acquired -> onAcquired(app, leadId, outcome)
            is LockOutcome.Conflict -> onConflict(app, leadId, outcome)
            is LockOutcome.Failed -> Log.i(TAG, "lock $action unavailable for lead $leadId; continuing optimistically")
        }
        return outcome
    }

    private suspend fun onAcquired(app: Context, leadId: Long, acquired: LockOutcome.Acquired) {
        val db = AppDatabase.get(app)
        runCatching {
            // Clear any locally recorded holder for this lead.
            db.leadDao().setLock(leadId, null, null)
        }.onFailure { Log.w(TAG, "could not clear local lock for $leadId", it) }
        Log.i(TAG, "lock held for lead $leadId until ${acquired.body.lockedUntil}")
    }

    private suspend fun onConflict(app: Context, leadId: Long, conflict: LockOutcome.Conflict) {
        val db = AppDatabase.get(app)
        // An unparseable or missing expiry becomes null, but the holder is still recorded.
        val until = TimeFmt.parseIso8601OrNull(conflict.lockedUntil)
        // Each local write has its own runCatching, so a failure recording the holder still lets
        // the queue be marked not callable.
        runCatching { db.leadDao().setLock(leadId, conflict.holderName, until) }
            .onFailure { Log.w(TAG, "could not record lock holder for $leadId", it) }
        // Also mark the lead not callable in the local queue.
        runCatching { db.queueDao().markNotCallable(leadId, NOT_CALLABLE_HELD) }
            .onFailure { Log.w(TAG, "could not mark lead $leadId locked in the queue", it) }
        Log.i(TAG, "lead $leadId is held by ${conflict.holderName ?: "another caller"}")
    }

    /**
     * Reason stored with markNotCallable for leads held elsewhere.
     */
    private const val NOT_CALLABLE_HELD = "locked"
}
