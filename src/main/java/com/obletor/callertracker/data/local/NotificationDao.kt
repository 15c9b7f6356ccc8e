package com.obletor.callertracker.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationDao {

    /** Most recent notifications, newest first. */
    @Query("SELECT * FROM notifications ORDER BY createdAt DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<NotificationEntity>>

    /** Unread notifications, newest first. */
    @Query("SELECT * FROM notifications WHERE readAt IS NULL ORDER BY createdAt DESC")
    fun observeUnread(): Flow<List<NotificationEntity>>

    @Query("SELECT COUNT(*) FROM notifications WHERE readAt IS NULL")
    fun observeUnreadCount(): Flow<Int>

    @Query("SELECT * FROM notifications WHERE id = :id")
    suspend fun getById(id: String): NotificationEntity?

    /** Stamp a local read. Sync happens separately. */
    @Query("UPDATE notifications SET readAt = :at, readSynced = 0 WHERE id = :id")
    suspend fun markRead(id: String, at: Long)

    /**
     * Rows already read keep their original timestamp and sync state; only unread rows are queued
     * for push.
     */
    @Query("UPDATE notifications SET readAt = :at, readSynced = 0 WHERE readAt IS NULL")
    suspend fun markAllRead(at: Long)

    /**
     * Read state changed locally but not yet on the server. Local-only rows (ids with a prefix
     * such as "followup:" or "fcm:") are never uploaded, so they are left out.
     */
    @Query("SELECT * FROM notifications WHERE readAt IS NOT NULL AND readSynced = 0 AND id NOT LIKE '%:%' LIMIT :limit")
    suspend fun getUnsyncedReads(limit: Int): List<NotificationEntity>

    @Query("UPDATE notifications SET readSynced = 1 WHERE id IN (:ids)")
    suspend fun markReadsSynced(ids: List<String>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(notification: NotificationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(notifications: List<NotificationEntity>)

    /**
     * Rows whose serverId is null never match here.
     */
    @Query("DELETE FROM notifications WHERE serverId IN (:serverIds)")
    suspend fun deleteByServerIds(serverIds: List<Long>)

    @Query("DELETE FROM notifications WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    /** Drop read notifications older than [before] (unread always kept). */
    @Query("DELETE FROM notifications WHERE readAt IS NOT NULL AND (readSynced = 1 OR id LIKE '%:%') AND createdAt < :before")
    suspend fun purgeReadBefore(before: Long)

    /**
     * Apply a notification delta: upsert [rows], then delete [deletedIds].
     *
     * An incoming row that is unread (readAt == null) must not clobber a row
     * the user has already read locally; the local `readAt` and `readSynced`
     * are carried over instead.
     */
    @Transaction
    suspend fun applyDelta(
        rows: List<NotificationEntity>,
        deletedIds: List<String>,
    ) {
        for (row in rows) {
            val existing = getById(row.id)
            val protected =
                if (existing != null && existing.readAt != null && row.readAt == null) {
                    // Keeping readSynced as stored means a local read not yet pushed still shows
                    // up in getUnsyncedReads after the server row lands.
                    row.copy(readAt = existing.readAt, readSynced = existing.readSynced)
                } else {
                    row
                }
            // REPLACE swaps in the whole incoming row, so every column except the two carried over
            // comes from the server.
            upsert(protected)
        }
        // Deletes run after upserts, so an id in both lists ends up removed; an empty list skips
        // the query entirely.
        if (deletedIds.isNotEmpty()) deleteByIds(deletedIds)
    }

    @Query("DELETE FROM notifications")
    suspend fun deleteAll()
}
