package com.obletor.callertracker.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PackDao {
    /**
     * The pack is a single row with id 1; rows under any other id are never read.
     */
    @Query("SELECT * FROM pack WHERE id = 1")
    fun observe(): Flow<PackEntity?>

    @Query("SELECT * FROM pack WHERE id = 1")
    suspend fun get(): PackEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(pack: PackEntity)

    @Query("DELETE FROM pack")
    suspend fun deleteAll()
}
