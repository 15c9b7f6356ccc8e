/*
 * Defines the Room table attempt_history, which holds one row per call attempt on a lead, keyed by
 * a string id and carrying an optional numeric serverId.
 */
package com.obletor.callertracker.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite (leadId, startedAt) index lets SQLite filter by lead and order by start time from
 * one index.
 */
@Entity(
    tableName = "attempt_history",
    indices = [Index("leadId"), Index("startedAt"), Index("leadId", "startedAt"), Index("updatedAt")],
)
data class AttemptHistoryEntity(
    @PrimaryKey val id: String,
    val serverId: Long? = null,
    val leadId: Long,
    val startedAt: Long,
    val durationSec: Int = 0,
    val callType: String,
    val disposition: String,
    val sentiment: String? = null,
    val notes: String? = null,
    val callerName: String? = null,
    val contactName: String? = null,
    val outcomeDetail: String? = null,
    val followupAt: Long? = null,
    val updatedAt: Long = 0L,
    val reason: String? = null,
    val direction: String? = null
)
