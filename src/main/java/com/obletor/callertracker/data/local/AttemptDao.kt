package com.obletor.callertracker.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * DAO for the [PendingAttempt] log.
 *
 *  - getUnsyncedBatch() returns unsynced rows (pending or failed) ordered oldest-first.
 *  - markSynced flips rows to synced.
 *  - markFailed increments attempts and records the error.
 *  - markRejected records why the server refused a row.
 */
@Dao
interface AttemptDao {

    @Query("SELECT * FROM pending_attempts WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUuid(uuid: String): PendingAttempt?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(attempt: PendingAttempt)

    /**
     * IGNORE keeps the stored row when a uuid repeats, so re-inserting never resets its
     * synced flag or attempts.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(attempts: List<PendingAttempt>)

    @Update
    suspend fun update(attempt: PendingAttempt)

    // ── Sync queries ───────────────────────────────────────────────────────
    @Query(
        "SELECT * FROM pending_attempts " +
            "WHERE synced = 0 " +
            "ORDER BY startedAt ASC LIMIT :limit"
    )
    /**
     * Failed and rejected rows are retried along with pending ones, oldest first. Synced rows are
     * never returned.
     */
    suspend fun getUnsyncedBatch(limit: Int): List<PendingAttempt>

    /**
     * Uses the same filter as getUnsyncedBatch, so the count equals what sync would still pick up.
     */
    @Query("SELECT COUNT(*) FROM pending_attempts WHERE synced = 0")
    suspend fun unsyncedCount(): Int

    @Query("SELECT COUNT(*) FROM pending_attempts WHERE synced = 0")
    fun observeUnsyncedCount(): Flow<Int>

    /**
     * Reactive view of all non-uploaded attempts.
     */
    @Query("SELECT * FROM pending_attempts WHERE synced = 0 ORDER BY startedAt ASC")
    fun observeUnsynced(): Flow<List<PendingAttempt>>

    @Query("SELECT * FROM pending_attempts ORDER BY startedAt DESC")
    fun observeAll(): Flow<List<PendingAttempt>>

    @Query("SELECT * FROM pending_attempts WHERE leadId = :leadId ORDER BY startedAt DESC")
    fun observeForLead(leadId: Long): Flow<List<PendingAttempt>>

    // ── Status transitions ─────────────────────────────────────────────────
    @Query(
        "UPDATE pending_attempts " +
            "SET synced = 1, lastError = NULL " +
            "WHERE uuid IN (:uuids)"
    )
    /**
     * Leaves attempts untouched, so the counter still shows how many pushes failed before this one
     * succeeded.
     */
    suspend fun markSynced(uuids: List<String>)

    @Query(
        "UPDATE pending_attempts " +
            "SET attempts = attempts + 1, lastError = :reason " +
            "WHERE uuid IN (:uuids)"
    )
    /**
     * The row stays in the sync batch. Each call adds one to attempts, so three failed pushes
     * raise it by 3.
     */
    suspend fun markFailed(uuids: List<String>, reason: String)

    @Query(
        "UPDATE pending_attempts " +
            "SET lastError = :reason " +
            "WHERE uuid = :uuid"
    )
    /**
     * Rejected rows stay unsynced and are never purged by purgeSyncedBefore, so they remain until
     * deleted by uuid or wiped.
     */
    suspend fun markRejected(uuid: String, reason: String)

    // ── Maintenance ────────────────────────────────────────────────────────
    /**
     * Drops synced rows older than the given time. Unsynced rows are never purged here.
     */
    @Query("DELETE FROM pending_attempts WHERE synced = 1 AND startedAt < :beforeEpochMillis")
    suspend fun purgeSyncedBefore(beforeEpochMillis: Long)

    @Query("DELETE FROM pending_attempts")
    suspend fun deleteAll()

    @Query("DELETE FROM pending_attempts WHERE uuid = :uuid")
    suspend fun deleteByUuid(uuid: String)

    @Query("DELETE FROM pending_attempts WHERE uuid IN (:uuids)")
    suspend fun deleteByUuids(uuids: List<String>)
}
