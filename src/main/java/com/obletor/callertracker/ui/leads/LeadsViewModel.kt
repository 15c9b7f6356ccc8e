package com.obletor.callertracker.ui.leads

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obletor.callertracker.R
import com.obletor.callertracker.alarm.FollowupAlarms
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.remote.ApiClient
import com.obletor.callertracker.data.remote.ApiResult
import com.obletor.callertracker.data.remote.userMessage
import com.obletor.callertracker.service.CallMonitorService
import com.obletor.callertracker.sync.SyncScheduler
import com.obletor.callertracker.ui.terminology.Words
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Holds the offline lead list and drives refresh, sync-now, sign-out and
 * the session-expired state.
 *
 * `leads` is the offline list; `pendingCount` is the number of attempts
 * still waiting to be uploaded.
 */
class LeadsViewModel(application: Application) : AndroidViewModel(application) {

    // Application context only.
    private val ctx get() = getApplication<Application>().applicationContext
    private val db = AppDatabase.get(ctx)
    private val leadDao = db.leadDao()
    private val attemptDao = db.attemptDao()

    /** The offline list, observed from the local store. */
    val leads: StateFlow<List<LeadEntity>> = leadDao.observeAll()
        .onEach { firstEmissionArrived() }
        // On a stream failure, clear the loading state and show an empty
        // list instead of crashing.
        .catch { e ->
            Log.w(TAG, "lead stream failed: ${e.javaClass.simpleName}: ${e.message}")
            firstEmissionArrived()
            emit(emptyList())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    // Cleared on the stream's first emission, or on its failure (see the
    // catch above).
    private val _listLoading = MutableStateFlow(true)
    val listLoading: StateFlow<Boolean> = _listLoading.asStateFlow()

    private fun firstEmissionArrived() {
        // Called on every emission; only the first one changes the value.
        if (_listLoading.value) _listLoading.value = false
    }

    /** Count of unsynced attempts; falls back to zero if the stream fails. */
    val pendingCount: StateFlow<Int> = attemptDao.observeUnsyncedCount()
        .catch {
            Log.w(TAG, "pending-count stream failed: ${it.javaClass.simpleName}: ${it.message}")
            // With 0, syncNow reports nothing pending.
            emit(0)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), 0)

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /**
     * True once any fetch has succeeded — seeds true only when the stored
     * fetch timestamp says so, and never resets.
     */
    private val _everFetched = MutableStateFlow(false)
    val everFetched: StateFlow<Boolean> = _everFetched.asStateFlow()

    init {
        viewModelScope.launch {
            // A failed lookup counts as never fetched.
            if (runCatching { leadDao.lastFetchedAt() != null }.getOrDefault(false)) {
                _everFetched.value = true
            }
        }
    }

    /** Set when a call returned Unauthorized. */
    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    /** True once sign-out's cleanup finished; never reset. */
    private val _signedOut = MutableStateFlow(false)
    val signedOut: StateFlow<Boolean> = _signedOut.asStateFlow()

    /** One-shot messages for the UI. */
    private val _events = Channel<LeadsEvent>(Channel.BUFFERED)
    val events: Flow<LeadsEvent> = _events.receiveAsFlow()
    /**
     * BUFFERED channel: events wait until the UI collects them, and each goes to one collector;
     * trySend drops the event when the buffer is full.
     */
    private fun send(event: LeadsEvent) { _events.trySend(event) }

    /**
     * Fetches the leads and merges them into the local store; `silent`
     * suppresses the result messages.
     */
    fun refresh(silent: Boolean = false) {
        // Skips overlapping refreshes, and any fetch once the session has expired or sign-out has
        // finished.
        if (_refreshing.value || _sessionExpired.value || _signedOut.value) return
        // Set before launching, so a second call in the same frame is already rejected by the
        // guard above.
        _refreshing.value = true
        viewModelScope.launch {
            try {
                when (val result = ApiClient.call(ctx) { it.leads() }) {
                    is ApiResult.Success -> {
                        val now = System.currentTimeMillis()
                        val dtos = result.data.leads.orEmpty()
                        // Existing rows keep their local fields; only the
                        // server fields and the timestamp are replaced.
                        val existing = if (dtos.isEmpty()) emptyMap()
                            else leadDao.getByIds(dtos.map { it.id }).associateBy { it.id }
                        val rows = dtos.map { dto ->
                            // Blank name and campaign become null.
                            val name = dto.name?.trim()?.takeIf { it.isNotEmpty() }
                            // Phone is trimmed but kept even when blank, unlike name and campaign.
                            val phone = dto.phone.trim()
                            val campaign = dto.campaign?.trim()?.takeIf { it.isNotEmpty() }
                            val prior = existing[dto.id]
                            // copy keeps every other field of the stored row; only these four are
                            // overwritten.
                            val entity = prior?.copy(
                                name = name, phone = phone,
                                campaign = campaign, fetchedAt = now,
                            ) ?: LeadEntity(
                                id = dto.id, name = name, phone = phone,
                                campaign = campaign, fetchedAt = now,
                            )
                            entity
                        }
                        // Finish the write even if the scope is cancelled.
                        withContext(kotlinx.coroutines.NonCancellable) {
                            leadDao.applyDelta(rows, emptyList())
                        }
                        // Also set when the server returned no leads; an empty success still
                        // counts as a fetch.
                        _everFetched.value = true
                        if (!silent) {
                            val thing = Words.phrase(ctx, R.string.leads_msg_updated, R.string.t_leads_msg_updated, Words.cap("leads"))
                            send(LeadsEvent.Message(thing))
                        }
                    }
                    is ApiResult.Unauthorized -> _sessionExpired.value = true
                    else -> if (!silent) send(LeadsEvent.Message(result.userMessage(ctx)))
                }
            } catch (e: Throwable) {
                Log.e(TAG, "refresh failed", e)
                if (!silent) send(LeadsEvent.Message(ctx.getString(R.string.error_unknown)))
            } finally {
                // Always cleared, even on failure or cancellation; otherwise the guard would block
                // every later refresh.
                _refreshing.value = false
            }
        }
    }

    /**
     * Enqueues an upload of the pending attempts and reports how many were
     * queued; with nothing pending it only says so.
     */
    fun syncNow() {
        // Reads the cached count; before the count stream's first emission, or after it failed,
        // this is 0 and only the nothing-pending message is sent.
        val pending = pendingCount.value
        if (pending <= 0) {
            send(LeadsEvent.Message(ctx.getString(R.string.leads_msg_sync_nothing)))
            return
        }
        // A failed enqueue is only logged; the queued message below is sent either way.
        runCatching { SyncScheduler.syncNow(ctx) }.onFailure {
            Log.w(TAG, "could not enqueue upload", it)
        }
        // pending is both the plural quantity and the format argument, so 3 picks the "other" form
        // and shows 3.
        val msg = ctx.resources.getQuantityString(
            R.plurals.leads_msg_sync_queued, pending, pending,
        )
        send(LeadsEvent.Message(msg))
    }

    /** Makes sure periodic sync is scheduled; failures are only logged. */
    fun ensureSyncScheduled() {
        runCatching { SyncScheduler.ensurePeriodic(ctx) }.onFailure {
            Log.w(TAG, "could not arm periodic sync", it)
        }
    }

    /**
     * Clears the session's local state — sync work, call monitoring, the
     * token, pending follow-up alarms and the database — then sets
     * `signedOut`. Each step's failure is logged and does not stop the rest.
     */
    fun logout() {
        // Once sign-out has completed, further calls do nothing.
        if (_signedOut.value) return
        viewModelScope.launch {
            // NonCancellable lets the cleanup run to the end even if the scope is cancelled
            // partway through.
            withContext(kotlinx.coroutines.NonCancellable) {
                runCatching { SyncScheduler.onSignedOut(ctx) }
                    .onFailure { Log.w(TAG, "sync cancel failed", it) }
                runCatching { CallMonitorService.stop(ctx) }
                    .onFailure { Log.w(TAG, "monitor stop failed", it) }
                runCatching { TokenStore.get(ctx).clear() }
                    .onFailure { Log.w(TAG, "token clear failed", it) }
                runCatching { FollowupAlarms.cancelAllPending(ctx) }
                    .onSuccess { Log.i(TAG, "cancelled $it follow-up alarms") }
                    .onFailure { Log.w(TAG, "alarm cancel failed", it) }
                runCatching { AppDatabase.wipe(ctx) }
                    .onFailure { Log.w(TAG, "database wipe failed", it) }
            }
            // Set only after the whole cleanup block returns, so the UI never sees signed-out
            // while cleanup is still running.
            _signedOut.value = true
        }
    }

    /** Marks the session as expired. */
    fun onSessionExpired() {
        // Also stops further refreshes, since refresh returns early while this is true.
        _sessionExpired.value = true
    }

    private companion object {
        const val TAG = "LeadsViewModel"
        /**
         * WhileSubscribed keeps the upstream flows alive this long after the last subscriber
         * leaves, so a brief gap in collection does not restart them.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
