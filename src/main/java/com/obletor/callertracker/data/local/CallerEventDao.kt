/*
 * Room access to the caller_events queue, which returns unsynced rows oldest first by at in
 * batches. Those uuids can then be deleted, or marked failed; markFailed increments attempts and
 * stores the error but leaves synced at 0, so the row comes back in later batches.
 */
package com.obletor.callertracker.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CallerEventDao {
    /**
     * REPLACE on an existing uuid overwrites the whole row, including attempts and lastError.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: CallerEventEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(events: List<CallerEventEntity>)

    @Query("SELECT * FROM caller_events WHERE synced = 0 ORDER BY at ASC LIMIT :limit")
    suspend fun getUnsyncedBatch(limit: Int): List<CallerEventEntity>

    @Query("DELETE FROM caller_events WHERE uuid IN (:uuids)")
    suspend fun deleteByUuids(uuids: List<String>)

    /**
     * Passing a null reason clears lastError.
     */
    @Query("UPDATE caller_events SET attempts = attempts + 1, lastError = :reason WHERE uuid IN (:uuids)")
    suspend fun markFailed(uuids: List<String>, reason: String?)

    /**
     * Only rows flagged synced are purged; unsynced rows stay however old they are.
     */
    @Query("DELETE FROM caller_events WHERE synced = 1 AND at < :before")
    suspend fun purgeBefore(before: Long)

    @Query("SELECT COUNT(*) FROM caller_events WHERE synced = 0")
    fun observeUnsyncedCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM caller_events WHERE synced = 0")
    suspend fun unsyncedCount(): Int

    @Query("DELETE FROM caller_events")
    suspend fun deleteAll()

    @Query("SELECT * FROM caller_events WHERE uuid = :uuid")
    suspend fun getByUuid(uuid: String): CallerEventEntity?
}
