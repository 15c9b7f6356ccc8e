package com.obletor.callertracker.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A detected call that has not yet been resolved into a disposition.
 */
@Entity(tableName = "pending_calls")
data class PendingCall(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val leadId: Long,
    val phone: String,
    @ColumnInfo(name = "calledAt") val startedAt: Long,     // call start, epoch ms
    val resolved: Boolean = false
)
