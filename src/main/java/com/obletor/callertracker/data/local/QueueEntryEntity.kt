package com.obletor.callertracker.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A cached dialable-queue entry. One row per lead, ordered by [position];
 * [bucket] is the server priority band.
 */
@Entity(tableName = "queue")
data class QueueEntryEntity(
    @PrimaryKey
    @ColumnInfo(name = "lead_id") val leadId: Long,
    val bucket: Int,
    val position: Int,
    val reason: String? = null,
    @ColumnInfo(name = "due_at") val dueAt: Long? = null,
    /** May the agent initiate a call to this lead now? The lead stays in the queue either way. */
    val callable: Boolean = true,
    @ColumnInfo(name = "not_callable_reason") val notCallableReason: String? = null,
    /** When the agent may call again, epoch ms; null when callable now. */
    @ColumnInfo(name = "callable_after") val callableAfter: Long? = null,
    /** Local clock (epoch ms) when this row was fetched. */
    @ColumnInfo(name = "fetched_at") val fetchedAt: Long = 0,
)
