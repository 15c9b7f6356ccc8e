package com.obletor.callertracker.ui.notifications

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.NotificationEntity
import com.obletor.callertracker.notifications.NotificationCenter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

/**
 * The notification center's state.
 *
 * It exposes the reactive notification stream ([NotificationCenter.observeRecent]), a loading
 * flag that clears on the first emission, a failure flag, and the read actions.
 */
class NotificationCenterViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx: Context get() = getApplication<Application>().applicationContext
    private val db = AppDatabase.get(ctx)
    private val leadDao = db.leadDao()

    /**
     * Starts true because notifications starts as an empty list, which looks the same as having no
     * notifications.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _failed = MutableStateFlow(false)
    val failed: StateFlow<Boolean> = _failed.asStateFlow()

    private fun firstEmissionArrived() {
        // Loading only ever goes from true to false; later emissions leave it unchanged.
        if (_loading.value) _loading.value = false
    }

    /**
     * The most recent notifications, at most [PAGE_SIZE].
     *
     * A failing stream is caught: the error is logged, [failed] is set and an empty list is
     * emitted, so the screen shows an empty/failed state instead of crashing.
     */
    val notifications: StateFlow<List<NotificationEntity>> =
        NotificationCenter.observeRecent(ctx, PAGE_SIZE)
            .onEach { firstEmissionArrived() }
            .catch { e ->
                Log.w(TAG, "notification stream failed: ${e.javaClass.simpleName}: ${e.message}")
                // Failed is set before loading clears, so a screen reacting to loading turning
                // false already sees the failure.
                _failed.value = true
                firstEmissionArrived()
                // This empty list replaces whatever list was shown, and the stream ends after it.
                emit(emptyList())
            }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
                emptyList(),
            )

    /** True if any loaded notification has not been read yet. */
    fun hasUnread(): Boolean = notifications.value.any { it.readAt == null }

    /**
     * Failures are logged and swallowed, so the caller gets no signal that the row stayed unread.
     */
    suspend fun markRead(id: String) {
        try {
            NotificationCenter.markRead(ctx, id)
        } catch (t: Throwable) {
            Log.w(TAG, "markRead failed", t)
        }
    }

    suspend fun markAllRead() {
        try {
            NotificationCenter.markAllRead(ctx)
        } catch (t: Throwable) {
            Log.w(TAG, "markAllRead failed", t)
        }
    }

    /**
     * `true` if [leadId] still resolves to a Room row on this device; a failed lookup counts
     * as missing.
     */
    suspend fun leadExists(leadId: Long): Boolean = try {
        // Looks up a single id; any returned row counts as existing.
        leadDao.getByIds(listOf(leadId)).isNotEmpty()
    } catch (_: Throwable) {
        false
    }

    private companion object {
        const val TAG = "NotificationCenterVM"
        /**
         * hasUnread sees only these rows, so an unread notification beyond the first 200 is not
         * counted.
         */
        const val PAGE_SIZE = 200

        /**
         * How long the upstream collection is kept alive after the last subscriber leaves.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
