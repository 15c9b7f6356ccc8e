/*
 * Reads and writes the attempt_history cache, either for one lead or for a time window. Each query
 * comes either as a one-shot suspend call or as a Flow that Room re-runs whenever the table
 * changes. Writes replace any row with the same primary key. applyDelta applies a batch of upserts
 * and a batch of deletes in one transaction, so observers never see only half of a delta.
 * purgeOrphans removes history rows whose leadId matches no id in leads.
 */
package com.obletor.callertracker.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface AttemptHistoryDao {

    @Query("SELECT * FROM attempt_history WHERE leadId = :leadId ORDER BY startedAt DESC")
    fun observeTimeline(leadId: Long): Flow<List<AttemptHistoryEntity>>

    @Query("SELECT * FROM attempt_history WHERE leadId = :leadId ORDER BY startedAt DESC")
    suspend fun timeline(leadId: Long): List<AttemptHistoryEntity>

    /**
     * Rows with a null or empty note are skipped, but a note of only spaces still counts, since it
     * is not trimmed.
     */
    @Query("SELECT * FROM attempt_history WHERE leadId = :leadId AND notes IS NOT NULL AND notes != '' " +
        "ORDER BY startedAt DESC LIMIT 1")
    fun observeLastNote(leadId: Long): Flow<AttemptHistoryEntity?>

    @Query("SELECT * FROM attempt_history WHERE leadId = :leadId AND notes IS NOT NULL AND notes != '' " +
        "ORDER BY startedAt DESC LIMIT 1")
    suspend fun lastNote(leadId: Long): AttemptHistoryEntity?

    @Query("SELECT COUNT(*) FROM attempt_history WHERE leadId = :leadId")
    fun observeAttemptCount(leadId: Long): Flow<Int>

    /**
     * A row counts as connected only when durationSec is above zero.
     */
    @Query("SELECT COUNT(*) FROM attempt_history WHERE leadId = :leadId AND durationSec > 0")
    fun observeConnectedCount(leadId: Long): Flow<Int>

    // ── Aggregates over a time range ────────────────────────────────────────
    // Computed straight off the local history cache.

    @Query("SELECT COUNT(*) FROM attempt_history WHERE startedAt BETWEEN :from AND :to")
    fun observeAttemptsBetween(from: Long, to: Long): Flow<Int>

    /**
     * BETWEEN includes both ends. Windows 0–1000 and 1000–2000 would both count a row that started
     * at 1000.
     */
    @Query("SELECT COUNT(*) FROM attempt_history WHERE startedAt BETWEEN :from AND :to AND durationSec > 0")
    fun observeConnectedBetween(from: Long, to: Long): Flow<Int>

    /**
     * COALESCE returns 0 instead of NULL when no rows fall in the window, so the Flow emits a
     * plain Int.
     */
    @Query("SELECT COALESCE(SUM(durationSec), 0) FROM attempt_history WHERE startedAt BETWEEN :from AND :to")
    fun observeTalkSecondsBetween(from: Long, to: Long): Flow<Int>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: AttemptHistoryEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<AttemptHistoryEntity>)

    /**
     * Matches on serverId, while deleteByIds matches on the local id column.
     */
    @Query("DELETE FROM attempt_history WHERE serverId IN (:serverIds)")
    suspend fun deleteByServerIds(serverIds: List<Long>)

    @Query("DELETE FROM attempt_history WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    /**
     * Drops history rows whose lead is no longer stored.
     */
    @Query("DELETE FROM attempt_history WHERE leadId NOT IN (SELECT id FROM leads)")
    suspend fun purgeOrphans()

    @Query("SELECT * FROM attempt_history WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): AttemptHistoryEntity?

    @Query("DELETE FROM attempt_history")
    suspend fun deleteAll()

    @Transaction
    suspend fun applyDelta(rows: List<AttemptHistoryEntity>, deletedIds: List<String>) {
        // Upserts run before deletes, so an id listed in both rows and deletedIds ends up deleted.
        // An empty list skips its statement.
        if (rows.isNotEmpty()) upsertAll(rows)
        if (deletedIds.isNotEmpty()) deleteByIds(deletedIds)
    }
}
