package com.obletor.callertracker.data.local

import kotlinx.coroutines.flow.Flow

interface CalendarDao {
    suspend fun upsert(calendar: CalendarEntity)

    /**
     * Returns null when no calendar is stored; callers must handle that.
     */
    suspend fun get(): CalendarEntity?

    fun observe(): Flow<CalendarEntity?>

    suspend fun deleteAll()
}
