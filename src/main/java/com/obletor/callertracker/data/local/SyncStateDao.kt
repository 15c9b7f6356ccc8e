/*
 * Key/value access to sync_state; put upserts, so writing an existing key replaces its value.
 */
package com.obletor.callertracker.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncStateDao {

    @Upsert
    suspend fun put(row: SyncStateEntity)

    /**
     * Null means either no row for the key or a row stored with a null value.
     */
    @Query("SELECT value FROM sync_state WHERE `key` = :key")
    suspend fun get(key: String): String?

    @Query("SELECT value FROM sync_state WHERE `key` = :key")
    fun observe(key: String): Flow<String?>

    @Query("DELETE FROM sync_state WHERE `key` = :key")
    suspend fun remove(key: String)

    @Query("DELETE FROM sync_state")
    suspend fun deleteAll()
}
