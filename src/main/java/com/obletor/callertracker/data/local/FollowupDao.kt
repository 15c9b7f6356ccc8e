package com.obletor.callertracker.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * synced = 0 marks a row as changed locally and not yet uploaded.
 */
@Dao
interface FollowupDao {

    // ---- Reads (offline-first, local-only — sync's job is separate) --------

    @Query("SELECT * FROM followups WHERE id = :id")
    fun observeById(id: String): Flow<FollowupEntity?>

    @Query("SELECT * FROM followups WHERE id = :id")
    suspend fun getById(id: String): FollowupEntity?

    /** Follow-Ups tab filter tabs, by QueueBucket code: overdue (1), due soon (2), later today (5). */
    @Transaction
    @Query(
        "SELECT * FROM followups WHERE status = 'pending' AND :bucket = CASE WHEN dueAt < :now THEN 1 " +
            "WHEN dueAt <= :dueSoonUntil THEN 2 WHEN dueAt < :endOfDay THEN 5 ELSE 0 END ORDER BY dueAt ASC"
    )
    fun observeByBucket(bucket: Int, now: Long, dueSoonUntil: Long, endOfDay: Long): Flow<List<FollowupWithLead>>

    @Transaction
    @Query(
        "SELECT * FROM followups WHERE status = 'pending' " +
            "AND dueAt < :now ORDER BY dueAt ASC"
    )
    fun observeOverdue(now: Long): Flow<List<FollowupWithLead>>

    @Query("SELECT COUNT(*) FROM followups WHERE status = 'pending' AND dueAt < :now")
    fun observeOverdueCount(now: Long): Flow<Int>

    @Transaction
    @Query(
        "SELECT * FROM followups WHERE status = 'pending' " +
            "AND dueAt >= :startOfDay AND dueAt < :endOfDay ORDER BY dueAt ASC"
    )
    /**
     * The range is half-open: a row due exactly at endOfDay belongs to the next day.
     */
    fun observeDueBetween(startOfDay: Long, endOfDay: Long): Flow<List<FollowupWithLead>>

    @Query(
        "SELECT COUNT(*) FROM followups WHERE status = 'pending' " +
            "AND dueAt >= :startOfDay AND dueAt < :endOfDay"
    )
    fun observeDueTodayCount(startOfDay: Long, endOfDay: Long): Flow<Int>

    // ---- Detail screens ----------------------------------------------------

    /**
     * CallerDetail (Call Lead row): the active Follow-up for a lead, if any —
     * drives Add vs Edit (set) path. Assumes at most one open follow-up per lead.
     */
    @Query("SELECT * FROM followups WHERE leadId = :leadId AND status = 'pending' LIMIT 1")
    fun observeActiveForLead(leadId: Long): Flow<FollowupEntity?>

    /**
     * There is no ORDER BY, so if a lead has several pending follow-ups, which one comes back is
     * unspecified.
     */
    @Query("SELECT * FROM followups WHERE leadId = :leadId AND status = 'pending' LIMIT 1")
    suspend fun activeForLead(leadId: Long): FollowupEntity?

    /** CrmDetail: the lead's follow-up history. */
    @Transaction
    @Query(
        "SELECT * FROM followups WHERE leadId = :leadId " +
            "ORDER BY COALESCE(dueAt, createdAt) DESC"
    )
    /**
     * Rows without a dueAt are sorted by createdAt instead.
     */
    fun observeForLead(leadId: Long): Flow<List<FollowupWithLead>>

    // ---- Writes ------------------------------------------------------------

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(followup: FollowupEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(followups: List<FollowupEntity>)

    @Update
    suspend fun update(followup: FollowupEntity)

    /**
     * Clearing synced queues the row for upload again. updatedAt takes completedAt.
     */
    @Query("UPDATE followups SET status = :status, completedAt = :completedAt, synced = 0, updatedAt = :completedAt WHERE id = :id")
    suspend fun setStatus(id: String, status: String, completedAt: Long?)

    /**
     * Snoozing queues the row for upload again. remindedAt is kept.
     */
    @Query("UPDATE followups SET dueAt = :newDueAt, synced = 0, updatedAt = :newDueAt WHERE id = :id")
    suspend fun snooze(id: String, newDueAt: Long)

    /**
     * This leaves synced alone, so recording a reminder does not queue an upload.
     */
    @Query("UPDATE followups SET remindedAt = :at, updatedAt = :at WHERE id = :id")
    suspend fun markReminded(id: String, at: Long)

    // ---- Sync reconciliation & worker ---------------------------------------

    @Query("SELECT * FROM followups WHERE status = 'pending' AND updatedAt >= :notBefore")
    suspend fun pendingForReschedule(notBefore: Long): List<FollowupEntity>

    /**
     * This finds rows that were already reminded but are due in the future again, as after a
     * snooze, which keeps remindedAt.
     */
    @Query(
        "SELECT * FROM followups WHERE status = 'pending' " +
            "AND dueAt IS NOT NULL AND dueAt > :now AND remindedAt IS NOT NULL LIMIT :limit"
    )
    suspend fun remindedNotYetDue(now: Long, limit: Int): List<FollowupEntity>

    /**
     * The row stays out of getUnsyncedBatch until a later write clears synced again.
     */
    @Query("UPDATE followups SET serverId = :serverId, synced = 1 WHERE id = :id")
    suspend fun markSynced(id: String, serverId: Long?)

    @Query("UPDATE followups SET synced = 1 WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<String>)

    /**
     * Marks the unsynced rows of this attempt with the given due time as
     * synced, so they don't stay unsynced and get retried forever. Rows with
     * another due time are left untouched.
     */
    @Query("UPDATE followups SET synced = 1 WHERE attemptId = :attemptUuid AND synced = 0 AND dueAt = :dueAt")
    suspend fun markSyncedForAttempt(attemptUuid: String, dueAt: Long)

    /**
     * Oldest rows come first, so uploads follow creation order; the limit caps each batch.
     */
    @Query("SELECT * FROM followups WHERE synced = 0 ORDER BY createdAt ASC LIMIT :limit")
    suspend fun getUnsyncedBatch(limit: Int): List<FollowupEntity>

    /**
     * Full-resync echo-protection:
     * followups being created/edited while the resync request is in flight.
     */
    @Query("SELECT id FROM followups WHERE synced = 0")
    suspend fun unsyncedIds(): List<String>

    /**
     * The "full resync" re-pull path: only rows NOT pending local sync
     * may be deleted. A local edit made while the resync request was
     * in flight keeps its local change and is never clobbered by the
     * fresh server snapshot.
     */
    @Query("SELECT id FROM followups WHERE id IN (:ids) AND synced = 1")
    suspend fun deletableIds(ids: List<String>): List<String>

    /**
     * The synced guard keeps rows with pending local changes even when their id is listed.
     */
    @Query("DELETE FROM followups WHERE id IN (:ids) AND synced = 1")
    suspend fun deleteByIds(ids: List<String>)

    @Query("DELETE FROM followups WHERE serverId IN (:serverIds) AND synced = 1")
    suspend fun deleteByServerIds(serverIds: List<Long>)

    /** Resync-safe reconciliation. */
    @Transaction
    suspend fun applyDelta(rows: List<FollowupEntity>, deletedIds: List<String>): List<String> {
        // Server rows whose id has an unsynced local change are dropped here, so a pending local
        // edit is never overwritten.
        if (rows.isNotEmpty()) {
            // Echo-protection .. never overwrite an unsynced local change.
            val unsynced = unsyncedIds().toHashSet()
            val safe = rows.filterNot { it.id in unsynced }
            if (safe.isNotEmpty()) upsertAll(safe)
        }
        if (deletedIds.isEmpty()) return emptyList()

        // Only delete rows that have reached the server.
        val applied = deletableIds(deletedIds)
        // The delete repeats the synced check. Inside this transaction it removes exactly the
        // ids in applied, which is the list the caller gets back.
        if (applied.isNotEmpty()) deleteByIds(applied)
        // Returns the ids actually deleted.
        return applied
    }

    @Query("SELECT COUNT(*) FROM followups WHERE synced = 0")
    fun observeUnsyncedCount(): Flow<Int>

    @Query("DELETE FROM followups")
    suspend fun deleteAll()
}
