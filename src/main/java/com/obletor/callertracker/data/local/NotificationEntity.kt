package com.obletor.callertracker.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A first-class in-app notification (the 🔔 feed). */
@Entity(
    tableName = "notifications",
    indices = [Index("readAt"), Index("createdAt"), Index("leadId"), Index("readSynced"), Index("updatedAt")],
)
/**
 * A row with readAt set and readSynced false is a pending read push; readSynced means nothing
 * while readAt is null.
 */
data class NotificationEntity(
    /** Stable string id of the notification. */
    @PrimaryKey val id: String,
    /** Server numeric id, if known. */
    val serverId: Long? = null,
    val type: String,
    val title: String,
    val body: String? = null,
    val leadId: Long? = null,
    val followupId: String? = null,
    /** UTC ms the notification was created. */
    val createdAt: Long = 0L,
    /** UTC ms when it was read; null while unread. */
    val readAt: Long? = null,
    /** True once a `readAt` set locally has been pushed to the server. */
    val readSynced: Boolean = false,
    val updatedAt: Long = 0L,
)
