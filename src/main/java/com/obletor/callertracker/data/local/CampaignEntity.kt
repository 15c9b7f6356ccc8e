package com.obletor.callertracker.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Sync-down reference data. Fields other than [id] and [name] are nullable
 * or defaulted so an absent value doesn't fail deserialization.
 */
@Entity(tableName = "campaigns", indices = [Index("active"), Index("updatedAt")])
data class CampaignEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val script: String? = null,
    val callWindowStart: String? = null,
    val callWindowEnd: String? = null,
    val timezone: String? = null,
    val maxAttempts: Int? = null,
    val cooldownMinutes: Int? = null,
    val active: Boolean = true,
    val updatedAt: Long = 0L,
)
