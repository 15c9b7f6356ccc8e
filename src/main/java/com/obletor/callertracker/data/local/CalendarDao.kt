/*
 * Room access to the calendar table; upsert replaces any row sharing the primary key, so rows
 * saved with the default id 1 stay single.
 */
package com.obletor.callertracker.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CalendarDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(calendar: CalendarEntity)

    /**
     * With no ORDER BY, LIMIT 1 returns an unspecified row if several exist, and null when the
     * table is empty.
     */
    @Query("SELECT * FROM calendar LIMIT 1")
    suspend fun get(): CalendarEntity?

    @Query("SELECT * FROM calendar LIMIT 1")
    fun observe(): Flow<CalendarEntity?>

    @Query("DELETE FROM calendar")
    suspend fun deleteAll()
}
