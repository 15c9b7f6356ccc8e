package com.obletor.callertracker.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Activity log entry, kept locally until it is synced.
 */
@Entity(tableName = "activity_log")
data class ActivityEntity(
    @PrimaryKey
    val uuid: String,

    val type: String,

    @ColumnInfo(name = "lead_id")
    val leadId: Long? = null,

    @ColumnInfo(name = "occurred_at")
    val occurredAt: Long,

    @ColumnInfo(name = "meta_json")
    val metaJson: String? = null,           // Optional JSON string for metadata

    val synced: Boolean = false,
    val attempts: Int = 0,
    @ColumnInfo(name = "last_error") val lastError: String? = null,
)
