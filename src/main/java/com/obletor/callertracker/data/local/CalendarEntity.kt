package com.obletor.callertracker.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Shift/weekly-off/holiday calendar; the id defaults to 1. Weekly offs and
 * holidays are kept as raw JSON strings.
 */
@Entity(tableName = "calendar")
data class CalendarEntity(
    @PrimaryKey val id: Int = 1,
    val tz: String?,
    val shiftStart: String?,
    val shiftEnd: String?,
    val weeklyOffJson: String?,
    val holidaysJson: String?,
    val updatedAt: Long = 0
)
