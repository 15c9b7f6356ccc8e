/*
 * Defines the Room row for the "leads" table, which caches lead records along with their
 * assignment, scheduling, lock, heat and SLA fields. Only the first five constructor fields have
 * no default, so a row can be built from just those.
 */
package com.obletor.callertracker.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Each listed column gets its own index. Changing this list changes the schema, so Room requires a
 * database version bump.
 */
@Entity(
    tableName = "leads",
    indices = [Index("ownerId"), Index("nextActionAt"), Index("updatedAt"), Index("status"), Index("slaBreached")],
)
data class LeadEntity(
    @PrimaryKey val id: Long,
    val name: String?,
    @ColumnInfo(name = "phoneNumber") val phone: String,
    val campaign: String?,
    @ColumnInfo(name = "cachedAt") val fetchedAt: Long,
    val ownerId: Long? = null,
    val priority: Int = 0,
    val campaignId: Long? = null,
    val language: String? = null,
    val city: String? = null,
    val attemptCount: Int = 0,
    val lastAttemptAt: Long? = null,
    val nextActionAt: Long? = null,
    val lockedBy: String? = null,
    val lockedUntil: Long? = null,
    val customJson: String? = null,
    val status: String? = null,
    val updatedAt: Long = 0L,
    /** Heat band of the lead. */
    val heat: String? = null,
    /** Plain-language reason for the heat band. */
    val heatReason: String? = null,
    /** SLA due timestamp. */
    val slaDueAt: Long? = null,
    /** Whether the SLA due time has passed. */
    val slaBreached: Boolean = false,
    val isSample: Boolean = false,
    val phoneMasked: String? = null,
    val state: String? = null,
    val finalStatus: String? = null,
)
