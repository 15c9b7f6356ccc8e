package com.obletor.callertracker.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface QueueDao {

    /**
     * A lead_id already present is replaced; with duplicates in one list, the later entry wins.
     */
    @Upsert
    suspend fun upsertAll(entries: List<QueueEntryEntity>)

    /** Lead ids that are currently SLA-breached, derived from cached leads. */
    @Query("SELECT id FROM leads WHERE slaBreached = 1")
    suspend fun slaBreachedLeadIds(): List<Long>

    /**
     * Replace the whole cached queue with [entries], applying the SLA-first ordering locally
     * (QueueOrdering) so breached leads come first.
     */
    @Transaction
    suspend fun replaceAll(entries: List<QueueEntryEntity>) {
        // Clearing first drops leads absent from entries. @Transaction keeps observers from seeing
        // the empty table in between.
        deleteAll()
        if (entries.isEmpty()) {
            return
        }
        // Breach status comes from the leads table, so a lead not cached there is never promoted.
        val breached = slaBreachedLeadIds().toHashSet()
        val ordered = if (breached.isEmpty()) entries else QueueOrdering.slaFirst(entries, breached)
        upsertAll(ordered)
    }

    @Query("DELETE FROM queue")
    suspend fun deleteAll()

    @Transaction
    @Query("SELECT * FROM queue ORDER BY position")
    fun observeQueue(): Flow<List<QueueItem>>

    /** One-shot read of the queue in working order. */
    @Transaction
    @Query("SELECT * FROM queue ORDER BY position")
    suspend fun queue(): List<QueueItem>

    @Transaction
    @Query("SELECT * FROM queue WHERE callable = 1 ORDER BY position")
    fun observeCallable(): Flow<List<QueueItem>>

    /** One-shot read of the callable queue in working order. */
    @Transaction
    @Query("SELECT * FROM queue WHERE callable = 1 ORDER BY position")
    suspend fun callableQueue(): List<QueueItem>

    /** Next callable lead strictly after [afterPosition], skipping [excludeLeadIds]. */
    @Transaction
    @Query(
        "SELECT * FROM queue WHERE callable = 1 AND position > :afterPosition " +
            "AND lead_id NOT IN (:excludeLeadIds) ORDER BY position LIMIT 1",
    )
    /**
     * Strict ">" so the entry at afterPosition itself is never returned.
     */
    suspend fun nextCallableAfter(afterPosition: Int, excludeLeadIds: List<Long>): QueueItem?

    @Query("SELECT COUNT(*) FROM queue WHERE callable = 1")
    fun observeCallableCount(): Flow<Int>

    /** All leads in one bucket as a live list. */
    @Transaction
    @Query("SELECT * FROM queue WHERE bucket = :bucket ORDER BY position")
    fun observeBucket(bucket: Int): Flow<List<QueueItem>>

    /** The lead's queue entry; null if the lead is not on the queue. */
    @Query("SELECT * FROM queue WHERE lead_id = :leadId")
    fun observeEntry(leadId: Long): Flow<QueueEntryEntity?>

    /** Stamp a lead not-callable, keeping its queue position. */
    @Query("UPDATE queue SET callable = 0, not_callable_reason = :reason WHERE lead_id = :leadId")
    suspend fun markNotCallable(leadId: Long, reason: String?)

    /**
     * Counts non-callable entries too.
     */
    @Query("SELECT COUNT(*) FROM queue")
    fun observeSize(): Flow<Int>
}
