/*
 * Room table caller_events, which holds queued events keyed by uuid, with retry bookkeeping.
 */
package com.obletor.callertracker.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * These indices match the DAO's synced filter and its ordering by at.
 */
@Entity(tableName = "caller_events", indices = [Index("synced"), Index("at")])
data class CallerEventEntity(
    @PrimaryKey val uuid: String,
    val type: String,
    val at: Long,
    val payloadJson: String?,
    val synced: Boolean = false,
    val attempts: Int = 0,
    val lastError: String? = null
)
