package com.obletor.callertracker.sync

import android.content.Context
import android.util.Log

import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.ApiResult
import com.obletor.callertracker.data.remote.V2Mappers

/**
 * Pulls the livework queue and swaps it into Room — the local queue is a
 * FULL replacement, never a merge.
 */
internal object QueueSync {

    private const val TAG = "QueueSync"

    /**
     * How many lead_context fetches one sync may make to fill history for
     * queued leads whose cached history is missing or incomplete.
     */
    private const val MAX_CONTEXT_FETCHES_PER_RUN = 15

    /** @return outcome of the queue step. */
    suspend fun refresh(context: Context): SyncOutcome {
        val appContext = context.applicationContext
        val db = AppDatabase.get(appContext)
        val result = ApiClientV2.call(appContext) { it.queue() }
        // On any failure the local queue is left as it was.
        if (result !is ApiResult.Success) return SyncOutcome.of(result)

        // null queue ≠ empty queue: a payload without it is treated as no
        // signal and the local queue is left untouched rather than wiped.
        val queue = result.data.queue
        if (queue == null) {
            Log.w(TAG, "response carried no queue array; local queue left untouched")
            return SyncOutcome.OK
        }
        val now = System.currentTimeMillis()

        // A queue row embeds its own lead snapshot. Leads it brings that are
        // not stored locally yet are upserted from that snapshot.
        val queueLeads = queue.mapNotNull { it.lead }
        if (queueLeads.isNotEmpty()) {
            val dao = db.leadDao()
            val known = dao.getByIds(queueLeads.map { it.id }).mapTo(HashSet()) { it.id }
            // Leads already stored keep their local copy; the queue's snapshot only fills leads
            // missing locally.
            val unknown = queueLeads.filter { it.id !in known }
            if (unknown.isNotEmpty()) {
                dao.upsertAll(V2Mappers.toEntities(unknown, now, ApiClientV2.moshi))
                Log.i(TAG, "queue carried ${unknown.size} leads the delta had not delivered")
            }
        }
        // An empty array clears every local queue row, unlike a missing one.
        db.queueDao().replaceAll(V2Mappers.toQueueEntities(queue, now))

        // Expired-but-present locks would make a takeable lead look held.
        db.leadDao().clearExpiredLocks(System.currentTimeMillis())
        Log.i(TAG, "queue replaced: ${queue.size} rows")

        return SyncOutcome.OK
    }

    /**
     * Backfill attempt history for queued leads that have attempts but no
     * cached history, then for those whose cached history is shorter than
     * their attempt count. At most [MAX_CONTEXT_FETCHES_PER_RUN] leads are
     * fetched per run.
     */
    suspend fun cacheHistoryForQueue(context: Context): SyncOutcome {
        val appContext = context.applicationContext
        val db = AppDatabase.get(appContext)
        val historyDao = db.attemptHistoryDao()
        val queue = db.queueDao().queue()
        if (queue.isEmpty()) return SyncOutcome.OK

        val noSignal = ArrayList<LeadEntity>()
        val stale = ArrayList<LeadEntity>()
        for (row in queue) {
            val lead = row.lead ?: continue
            val attempts = lead.attemptCount
            // A lead with no attempts has no history to fetch.
            if (attempts <= 0) continue
            val cached = historyDao.timeline(lead.id)
            if (cached.isEmpty()) noSignal.add(lead)
            else if (cached.size < attempts) stale.add(lead) // partial capture
        }
        var fetched = 0
        var written = 0
        // Leads with no cached history come first, so they get the fetch budget before partial
        // ones; with 20 empty and 5 partial, only the first 15 empty are fetched this run.
        for (lead in (noSignal + stale)) {
            if (fetched >= MAX_CONTEXT_FETCHES_PER_RUN) break
            // Counted before the call, so refused or failed fetches still use up the budget.
            fetched++
            when (val r = ApiClientV2.call(appContext) { it.leadContext(lead.id) }) {
                is ApiResult.Success -> {
                    val rows = V2Mappers.toHistoryEntities(r.data.timeline)
                    // An empty timeline writes nothing, so the lead is picked again next run.
                    if (rows.isNotEmpty()) {
                        historyDao.upsertAll(rows)
                        written += rows.size
                    }
                }
                is ApiResult.Unauthorized -> return SyncOutcome.UNAUTHORIZED
                is ApiResult.NetworkError -> {
                    Log.i(TAG, "history backfill went offline after $fetched leads")
                    return SyncOutcome.RETRY
                }
                is ApiResult.HttpError -> {
                    if (SyncOutcome.isTransient(r.code)) {
                        Log.w(TAG, "history backfill paused on ${r.code}")
                        return SyncOutcome.RETRY
                    }
                    // A non-transient refusal skips only this lead; it stays eligible and is tried
                    // again next run.
                    Log.w(TAG, "lead_context refused for ${lead.id}: ${r.code}")
                }
            }
        }
        if (fetched > 0) Log.i(TAG, "history backfill: $fetched leads fetched, $written rows cached")
        return SyncOutcome.OK
    }
}
