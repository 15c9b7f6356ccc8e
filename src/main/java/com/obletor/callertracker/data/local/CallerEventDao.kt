package com.obletor.callertracker.data.local

import kotlinx.coroutines.flow.Flow

interface CallerEventDao {
    suspend fun insert(event: CallerEventEntity)

    suspend fun insertAll(events: List<CallerEventEntity>)

    /**
     * Limit caps how many unsynced events one call returns.
     */
    suspend fun getUnsyncedBatch(limit: Int): List<CallerEventEntity>

    suspend fun deleteByUuids(uuids: List<String>)

    /**
     * Reason is nullable, so failures can be marked without an error message.
     */
    suspend fun markFailed(uuids: List<String>, reason: String?)

    suspend fun purgeBefore(before: Long)

    fun observeUnsyncedCount(): Flow<Int>

    suspend fun unsyncedCount(): Int

    suspend fun deleteAll()

    suspend fun getByUuid(uuid: String): CallerEventEntity?
}
