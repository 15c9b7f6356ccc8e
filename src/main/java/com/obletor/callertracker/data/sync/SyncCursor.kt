package com.obletor.callertracker.data.sync

import android.content.Context
import android.util.Log
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.SyncStateEntity
import com.obletor.callertracker.data.remote.V2Envelope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delta cursor the sync engine tracks, stored as a sync_state row.
 *
 * It holds the SERVER's clock and only ever moves to a `server_time` the server actually
 * returned.
 *
 * [reset] clears the cursor, which makes the next pull a full fetch.
 *
 * This also holds `config_version`, a value the server sends on responses. When it moves, the
 * cached lookup tables (campaigns, account types, templates) are stale and need a refetch —
 * see [onResponse].
 */
object SyncCursor {

    private const val TAG = "SyncCursor"

    /** The delta cursor key. */
    private const val KEY_CURSOR = "delta_cursor_server_time"

    /** `config_version` from the last response; see [onResponse]. */
    private const val KEY_CONFIG_VERSION = "config_version"

    /** Wall time of the last finished sync. */
    private const val KEY_LAST_SYNC_DEVICE_MILLIS = "last_sync_device_millis"

    /** The watermark to pull from, or null when there is no cursor yet. */
    suspend fun since(context: Context): String? =
        AppDatabase.get(context).syncStateDao().get(KEY_CURSOR)

    /**
     * Advances the cursor to the `server_time` a response carried.
     *
     * A blank or missing `server_time` is refused and the cursor left where it was.
     */
    suspend fun advance(context: Context, serverTime: String?) {
        // Trimming first means a whitespace-only server_time is refused like an empty one, and the
        // stored cursor never carries surrounding spaces.
        val value = serverTime?.trim()
        if (value.isNullOrEmpty()) {
            Log.w(TAG, "response carried no server_time; cursor left where it was")
            return
        }
        AppDatabase.get(context).syncStateDao().put(SyncStateEntity(KEY_CURSOR, value))
    }

    /** Clears the cursor, so the next pull is a full fetch. */
    suspend fun reset(context: Context) {
        // With the row gone, since() returns null, which the next pull treats as having no cursor.
        AppDatabase.get(context).syncStateDao().remove(KEY_CURSOR)
    }

    /** `config_version` last captured, or 0 when none is stored. */
    suspend fun configVersion(context: Context): Int =
        AppDatabase.get(context).syncStateDao().get(KEY_CONFIG_VERSION)?.toIntOrNull() ?: 0

    /** Observes `config_version`, as 0 when none is stored. */
    fun observeConfigVersion(context: Context): Flow<Int> =
        AppDatabase.get(context).syncStateDao().observe(KEY_CONFIG_VERSION)
            .map { it?.toIntOrNull() ?: 0 }

    /**
     * Reacts to the `config_version` carried on a response envelope.
     *
     * Returns true when the version changed, meaning the cached campaigns, account types and
     * templates no longer match. This function only detects the bump and records the new
     * version; the caller drives the actual refetch.
     */
    suspend fun onResponse(context: Context, envelope: V2Envelope): Boolean {
        // A response without config_version leaves the stored version alone and reports no change.
        val incoming = envelope.configVersion ?: return false
        val dao = AppDatabase.get(context).syncStateDao()
        val known = dao.get(KEY_CONFIG_VERSION)?.toIntOrNull() ?: 0
        // A missing or non-numeric stored value counts as 0, so an incoming 0 with nothing stored
        // is not a change. An unchanged version writes nothing.
        if (incoming == known) return false

        // The new version is stored before the caller refetches, so a later response carrying the
        // same version returns false even if that refetch never finished.
        dao.put(SyncStateEntity(KEY_CONFIG_VERSION, incoming.toString()))
        Log.i(TAG, "config_version $known -> $incoming; campaigns and templates are stale")
        return true
    }

    /** Records a config version directly. */
    suspend fun setConfigVersion(context: Context, version: Int) {
        AppDatabase.get(context).syncStateDao()
            .put(SyncStateEntity(KEY_CONFIG_VERSION, version.toString()))
    }

    /**
     * Records that a sync finished its work at the given wall time.
     *
     * The caller takes the timestamp rather than reading the clock here.
     */
    suspend fun markSyncedNow(context: Context, deviceMillis: Long) {
        AppDatabase.get(context).syncStateDao()
            .put(SyncStateEntity(KEY_LAST_SYNC_DEVICE_MILLIS, deviceMillis.toString()))
    }

    /** When work last finished, or null when none is recorded. */
    suspend fun lastSyncDeviceMillis(context: Context): Long? =
        AppDatabase.get(context).syncStateDao().get(KEY_LAST_SYNC_DEVICE_MILLIS)?.toLongOrNull()

    /** Observes when work last finished. */
    fun observeLastSyncDeviceMillis(context: Context): Flow<Long?> =
        AppDatabase.get(context).syncStateDao().observe(KEY_LAST_SYNC_DEVICE_MILLIS)
            .map { it?.toLongOrNull() }

    /**
     * Writes an arbitrary sync_state key. Refuses the delta cursor: [advance] is the only path
     * that may set it, because it alone refuses a blank server_time. A null value reads back as
     * an absent key.
     */
    suspend fun putRaw(context: Context, key: String, value: String?) {
        // Throws IllegalArgumentException for the cursor key, so advance() remains the only way
        // the cursor gets written.
        require(key != KEY_CURSOR) { "The delta cursor may only be written through SyncCursor.advance()" }
        AppDatabase.get(context).syncStateDao().put(SyncStateEntity(key, value))
    }

    /** Reads an arbitrary key, including the cursor. */
    suspend fun getRaw(context: Context, key: String): String? =
        AppDatabase.get(context).syncStateDao().get(key)
}
