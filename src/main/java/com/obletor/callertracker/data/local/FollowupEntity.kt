/*
 * Defines the Room table followups, with one row per follow-up tied to a lead through leadId, a
 * due time, a status string and a synced flag. The composite status and dueAt index lets SQLite
 * resolve a status filter combined with a due-time range from one index.
 */
package com.obletor.callertracker.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Locally stored follow-up for a lead.
 *
 * `status` defaults to "pending".
 */
@Entity(
    tableName = "followups",
    indices = [
        Index(value = ["leadId"]),
        Index(value = ["dueAt"]),
        Index(value = ["status"]),
        Index(value = ["synced"]),
        Index(value = ["attemptId"]),
        Index(value = ["status", "dueAt"]),
    ],
)
/**
 * A row built without createdAt, updatedAt or synced stores 0, 0 and false.
 */
data class FollowupEntity(
    @PrimaryKey val id: String,
    val serverId: Long? = null,
    val leadId: Long,
    val agentId: Long? = null,
    val attemptId: String? = null,
    val dueAt: Long,
    val note: String? = null,
    val status: String = "pending",
    val remindedAt: Long? = null,
    val completedAt: Long? = null,
    val createdAt: Long = 0L,
    val synced: Boolean = false,
    val updatedAt: Long = 0L,
)
