package com.obletor.callertracker.notifications

import android.content.Context
import android.util.Log
import com.obletor.callertracker.data.local.ActivityEntity
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.NotificationEntity
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.V2Mappers
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.withContext

/**
 * The single point through which a notification enters this device's inbox, so the row id
 * has exactly one shape — which is why [followupRowId] is a named function rather than an
 * inline `"followup:" + id` at each call site.
 */
object NotificationCenter {

    private const val TAG = "NotificationCenter"

    /** Default number of rows shown by [observeRecent]. */
    const val RECENT_LIMIT = 200

    /** Read notifications older than this are deleted. */
    private const val PURGE_AFTER_MILLIS = 30L * 24 * 60 * 60 * 1000 // 30 days

    /** The id scheme for a follow-up reminder row. */
    fun followupRowId(followupId: String): String = "followup:$followupId"

    /**
     * Record that a follow-up reminder is now due. Returns the row id.
     *
     * Never throws — a failed inbox write is only logged.
     */
    suspend fun recordFollowupDue(
        context: Context,
        followup: FollowupEntity,
        lead: LeadEntity?,
    ): String = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val id = followupRowId(followup.id)
        val row = NotificationEntity(
            id = id,
            serverId = null, // locally generated, not yet known to the server
            type = "followup_due",
            // Lead name, else lead phone, else the row id.
            title = lead?.name?.trim()?.ifEmpty { null }
                ?: lead?.phone?.trim()?.ifEmpty { null }
                ?: id,
            body = followup.note?.trim()?.ifEmpty { null },
            leadId = followup.leadId,
            followupId = followup.id,
            createdAt = System.currentTimeMillis(),
            readAt = null,
            readSynced = false,
            updatedAt = 0L,
        )
        try {
            // The upsert writes readAt = null under the fixed id, so recording the same follow-up
            // again makes its row unread once more.
            AppDatabase.get(appContext).notificationDao().upsert(row)
        } catch (t: Throwable) {
            Log.e(TAG, "could not record the reminder for ${followup.id}", t)
        }
        // Returned even when the write failed, so a caller cannot use the id as proof that the row
        // exists.
        id
    }

    /**
     * Record [row]. Returns false on failure so the caller knows the row was not written.
     */
    suspend fun record(context: Context, row: NotificationEntity): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val dao = AppDatabase.get(context.applicationContext).notificationDao()
                val existing = dao.getById(row.id)
                // A read-then-write merge rather than a plain upsert, so that fields the device
                // already holds are not lost when the incoming row lacks them. The incoming row
                // always supplies everything else.
                val toWrite = when {
                    existing == null -> row
                    // Already read locally and the incoming row is not newer: keep that read
                    // so the row does not flash back to unread.
                    existing.readAt != null && row.createdAt <= existing.createdAt ->
                        row.copy(
                            serverId = row.serverId ?: existing.serverId,
                            readAt = existing.readAt,
                            readSynced = existing.readSynced,
                        )
                    else -> row.copy(serverId = row.serverId ?: existing.serverId)
                }
                dao.upsert(toWrite)
                true
            } catch (t: Throwable) {
                Log.e(TAG, "could not record notification ${row.id}", t)
                false
            }
        }

    /**
     * Mark one row read and push the change up without waiting for the next periodic sync.
     */
    suspend fun markRead(context: Context, rowId: String) = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        try {
            AppDatabase.get(appContext).notificationDao()
                .markRead(rowId, System.currentTimeMillis())
            // Inside the same try as the local write, so the upload is queued only after that
            // write succeeded.
            NotificationReadWorker.enqueue(appContext)
        } catch (t: Throwable) {
            Log.w(TAG, "mark read failed for $rowId: ${t.javaClass.simpleName}")
        }
    }

    /** Mark the inbox row belonging to [followupId] read, if there is one. */
    suspend fun markReadForFollowup(context: Context, followupId: String) =
        markRead(context, followupRowId(followupId))

    /** Mark every row read and push the change up. */
    suspend fun markAllRead(context: Context) = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        try {
            AppDatabase.get(appContext).notificationDao()
                .markAllRead(System.currentTimeMillis())
            NotificationReadWorker.enqueue(appContext)
        } catch (t: Throwable) {
            Log.w(TAG, "mark all read failed: ${t.javaClass.simpleName}")
        }
    }

    /** Deletes read rows older than [PURGE_AFTER_MILLIS]. */
    suspend fun purgeOld(context: Context) = withContext(Dispatchers.IO) {
        try {
            // Only read rows go. For example, with now = 3,000,000,000,000 the cutoff is
            // 3,000,000,000,000 − 2,592,000,000 = 2,997,408,000,000, and unread rows stay whatever
            // their age.
            AppDatabase.get(context.applicationContext).notificationDao()
                .purgeReadBefore(System.currentTimeMillis() - PURGE_AFTER_MILLIS)
        } catch (t: Throwable) {
            Log.w(TAG, "purge failed: ${t.javaClass.simpleName}")
        }
    }

    // Read-side helpers for the UI. A DB error here is logged and replaced by a neutral
    // value (zero, or an empty list) instead of failing the collector.

    fun observeUnreadCount(context: Context): Flow<Int> =
        AppDatabase.get(context.applicationContext).notificationDao().observeUnreadCount()
            .catch { t ->
                Log.w(TAG, "unread count unavailable: ${t.javaClass.simpleName}")
                // After catch emits, the flow completes, so the badge stays at zero until it is
                // collected again.
                emit(0)
            }

    fun observeRecent(
        context: Context,
        limit: Int = RECENT_LIMIT,
    ): Flow<List<NotificationEntity>> =
        AppDatabase.get(context.applicationContext).notificationDao().observeRecent(limit)
            .catch { t ->
                Log.w(TAG, "notification list unavailable: ${t.javaClass.simpleName}")
                // As above, the list stays empty after an error until the collector subscribes
                // again.
                emit(emptyList())
            }

    // ── Activity log ──────────────────────────────────────────────────────────

    /**
     * Record one action for the activity log, with [meta] stored as JSON.
     *
     * Never throws: a failed write is only logged.
     */
    suspend fun logActivity(
        context: Context,
        type: String,
        leadId: Long?,
        meta: Map<String, Any?>? = null,
    ) = withContext(Dispatchers.IO) {
        try {
            val appContext = context.applicationContext
            val row = ActivityEntity(
                uuid = UUID.randomUUID().toString(),
                type = type,
                leadId = leadId,
                occurredAt = System.currentTimeMillis(),
                metaJson = V2Mappers.encodeJson(ApiClientV2.moshi, meta),
                synced = false,
            )
            AppDatabase.get(appContext).activityDao().insert(row)
            Unit
        } catch (t: Throwable) {
            Log.w(TAG, "activity '$type' not recorded: ${t.javaClass.simpleName}")
        }
    }
}
