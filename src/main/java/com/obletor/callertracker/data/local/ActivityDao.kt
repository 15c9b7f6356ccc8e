package com.obletor.callertracker.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ActivityDao {

    /**
     * Oldest events come first, so a capped batch drains the backlog in time order.
     */
    @Query("SELECT * FROM activity_log WHERE synced = 0 ORDER BY occurred_at ASC LIMIT :limit")
    suspend fun getUnsyncedBatch(limit: Int): List<ActivityEntity>

    @Query("SELECT COUNT(*) FROM activity_log WHERE synced = 0")
    fun observeUnsyncedCount(): Flow<Int>

    /**
     * Insert an activity event, replacing any existing row with the same UUID.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(activity: ActivityEntity)

    /**
     * Batch insert of activities, replacing rows with the same UUID.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(activities: List<ActivityEntity>)

    /**
     * Delete the given UUIDs.
     */
    @Query("DELETE FROM activity_log WHERE uuid IN (:uuids)")
    suspend fun deleteByUuids(uuids: List<String>)

    /**
     * Record a failed push: bumps the attempt counter and stores the reason.
     */
    @Query("UPDATE activity_log SET attempts = attempts + 1, last_error = :reason WHERE uuid IN (:uuids)")
    suspend fun markFailed(uuids: List<String>, reason: String?)

    /**
     * Wipe all activity events.
     */
    @Query("DELETE FROM activity_log")
    suspend fun deleteAll()

    /**
     * Only rows already marked synced are removed, so unsynced events stay regardless of age. The
     * cutoff is strict, so a row at exactly before survives.
     */
    @Query("DELETE FROM activity_log WHERE synced = 1 AND occurred_at < :before")
    suspend fun purgeBefore(before: Long)
}
