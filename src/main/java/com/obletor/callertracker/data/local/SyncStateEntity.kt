package com.obletor.callertracker.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Generic key/value store for lightweight sync state. */
@Entity(tableName = "sync_state")
data class SyncStateEntity(
    @PrimaryKey
    val key: String,
    val value: String?,
)
