package com.obletor.callertracker.ui.today

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.data.remote.MyFiguresDto
import com.obletor.callertracker.data.sync.SyncCursor
import com.obletor.callertracker.sync.SyncScheduler
import java.time.ZoneId
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Backs the Today dashboard.
 *
 * The day window and the two targets come from [TodayConfig]; if no day window
 * can be read, the device's own calendar day is used instead. The read-side
 * flows that depend on "today" are re-keyed on the day window.
 *
 * [minuteTicker] re-emits the clock every 60 seconds so time-relative follow-up
 * counts advance while the dashboard is on screen.
 *
 * Every read-side flow catches upstream failures, logs them and emits a
 * fallback value (zero, an empty list or null) instead of failing.
 */
class TodayViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This is a getter, so each use reads the application context again. That context lives as
     * long as the process, not as long as a screen.
     */
    private val ctx: Context get() = getApplication<Application>().applicationContext

    private val db = AppDatabase.get(ctx)
    private val attemptDao = db.attemptDao()
    private val historyDao = db.attemptHistoryDao()
    private val followupDao = db.followupDao()
    private val notificationDao = db.notificationDao()
    private val queueDao = db.queueDao()
    private val leadDao = db.leadDao()

    // ── Day window (re-keys the read-side flows) ────────────────────────────

    private val _dayWindow = MutableStateFlow(
        TodayConfig.calendarDay(System.currentTimeMillis(), ZoneId.systemDefault()),
    )
    val dayWindow: StateFlow<TodayConfig.DayWindow> = _dayWindow.asStateFlow()

    // ── Targets (defaults used until the config has been read) ──────────────

    private val _dailyTarget = MutableStateFlow(0)
    val dailyTarget: StateFlow<Int> = _dailyTarget.asStateFlow()

    private val _talkTargetMin = MutableStateFlow(300)
    val talkTargetMin: StateFlow<Int> = _talkTargetMin.asStateFlow()

    /** Figures read through [TodayConfig.erpFigures]. Null until first loaded. */
    private val _erpFigures = MutableStateFlow<MyFiguresDto?>(null)
    val erpFigures: StateFlow<MyFiguresDto?> = _erpFigures.asStateFlow()

    // ── Minute clock (advances time-relative reads without a receiver) ──────

    /**
     * Emits the current time immediately and then every [TICK_INTERVAL_MS],
     * for as long as anyone is collecting.
     */
    private val minuteTicker: Flow<Long> = flow {
        // Each collector gets its own ticker, so dueTodayCount and overdueCount tick
        // independently. The first emit is immediate, so values appear without waiting a full
        // interval. delay is cancellable, which ends the loop when collection stops.
        while (true) {
            emit(System.currentTimeMillis())
            delay(TICK_INTERVAL_MS)
        }
    }

    // ── Backlog accounting over the same window ──────────────────────────────

    /** Attempts logged locally but not yet upload-confirmed by the sync. */
    private val unsyncedAttempts: Flow<List<PendingAttempt>> =
        attemptDao.observeUnsynced()
            .catch { e ->
                Log.w(TAG, "unsynced stream failed: ${e.javaClass.simpleName}: ${e.message}")
                // The failure fallback is an empty list, so the counts below fall back to history
                // alone. This flow is cold, so each of the three combines below opens its own
                // subscription to observeUnsynced.
                emit(emptyList())
            }

    // ── Calls made today — local history plus unsynced backlog ──────────────

    /** Calls today: history in the day window plus unsynced attempts started in it. */
    val callsToday: StateFlow<Int> =
        _dayWindow
            .flatMapLatest { window ->
                combine(
                    historyDao.observeAttemptsBetween(window.startMillis, window.endMillis),
                    unsyncedAttempts,
                ) { synced: Int, pending: List<PendingAttempt> ->
                    synced + pending.count { window.contains(it.startedAt) }
                }
            }
            .distinctUntilChanged()
            .catchToZero("callsToday")
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), 0)

    /** Talk seconds today: history plus unsynced, non-practice attempts in the day window. */
    val talkSecondsToday: StateFlow<Int> =
        _dayWindow
            .flatMapLatest { window ->
                combine(
                    historyDao.observeTalkSecondsBetween(window.startMillis, window.endMillis),
                    unsyncedAttempts,
                ) { synced: Int, pending: List<PendingAttempt> ->
                    synced + pending
                        .filter { window.contains(it.startedAt) && !it.isPractice }
                        .sumOf { it.durationSec.coerceAtLeast(0) }
                }
            }
            .distinctUntilChanged()
            .catchToZero("talkSecondsToday")
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), 0)

    /** Connected calls today: history plus unsynced attempts in the day window with a positive duration. */
    val connectedToday: StateFlow<Int> =
        _dayWindow
            .flatMapLatest { window ->
                combine(
                    historyDao.observeConnectedBetween(window.startMillis, window.endMillis),
                    unsyncedAttempts,
                ) { synced: Int, pending: List<PendingAttempt> ->
                    synced + pending.count { window.contains(it.startedAt) && it.durationSec > 0 }
                }
            }
            .distinctUntilChanged()
            .catchToZero("connectedToday")
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), 0)

    // ── Follow-up load ───────────────────────────────────────────────────────

    /** Follow-ups due in the device's current calendar day, by the live clock. */
    val dueTodayCount: StateFlow<Int> =
        minuteTicker
            .map { TodayConfig.calendarDay(it, ZoneId.systemDefault()) }
            .distinctUntilChanged()
            .flatMapLatest { window ->
                followupDao.observeDueTodayCount(window.startMillis, window.endMillis)
            }
            .distinctUntilChanged()
            .catchToZero("dueTodayCount")
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), 0)

    /** Follow-ups overdue as of the latest clock tick. */
    val overdueCount: StateFlow<Int> =
        minuteTicker
            .flatMapLatest { followupDao.observeOverdueCount(it) }
            .distinctUntilChanged()
            .catchToZero("overdueCount")
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), 0)

    // ── Sync horizon ─────────────────────────────────────────────────────────

    /** Attempts logged locally but not yet upload-confirmed. */
    val unsyncedCount: StateFlow<Int> =
        attemptDao.observeUnsyncedCount()
            .distinctUntilChanged()
            .catchToZero("unsyncedCount")
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), 0)

    // ── Badges ───────────────────────────────────────────────────────────────

    val unreadNotifications: StateFlow<Int> =
        notificationDao.observeUnreadCount()
            .distinctUntilChanged()
            .catchToZero("unreadNotifications")
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), 0)

    /** Callable entries in the local queue. */
    val callableQueueCount: StateFlow<Int> =
        queueDao.observeCallableCount()
            .distinctUntilChanged()
            .catchToZero("callableQueueCount")
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), 0)

    /** Leads past their SLA window. */
    val slaBreachedCount: StateFlow<Int> =
        leadDao.observeSlaBreachedCount()
            .distinctUntilChanged()
            .catchToZero("slaBreachedCount")
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), 0)

    /**
     * Device time of the last sync, or null before the first one. Read from
     * [SyncCursor].
     */
    val lastSyncMillis: StateFlow<Long?> =
        SyncCursor.observeLastSyncDeviceMillis(ctx)
            .catch { e ->
                Log.w(TAG, "last-sync stream failed: ${e.javaClass.simpleName}: ${e.message}")
                // Null here covers both "no sync yet" and "the read failed".
                emit(null)
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), null)

    /**
     * True once the first local read has completed, so the screen can tell
     * "still reading" apart from "genuinely empty".
     */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    // ── Session ──────────────────────────────────────────────────────────────

    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    // ── One-shot events ──────────────────────────────────────────────────────

    private val _events = Channel<TodayEvent>(Channel.BUFFERED)
    val events: Flow<TodayEvent> = _events.receiveAsFlow()

    /**
     * This block is declared after every property, so it runs once they are all initialised.
     * Moving it above them would read DAOs and flows that are still null.
     */
    init {
        refreshConfig()
        // Mark the screen as loaded once the unsynced count, today's attempts and the
        // overdue follow-ups have each produced a first value, or once reading them failed.
        viewModelScope.launch {
            runCatching {
                // combine emits only after all three sources have produced a value. first() then
                // cancels the collection, so these subscriptions end once that first value
                // arrives. The window and clock are read once here and never re-keyed, because
                // only a first emission matters.
                kotlinx.coroutines.flow.combine(
                    attemptDao.observeUnsyncedCount(),
                    historyDao.observeAttemptsBetween(_dayWindow.value.startMillis, _dayWindow.value.endMillis),
                    followupDao.observeOverdueCount(System.currentTimeMillis()),
                ) { _, _, _ -> true }.first()
            }.onFailure {
                Log.w(TAG, "initial read failed: ${it.javaClass.simpleName}: ${it.message}")
            }
            // Set after both success and failure, so the screen never stays in the "still reading"
            // state.
            _loaded.value = true
        }
    }

    // ── Actions ──────────────────────────────────────────────────────────────

    /** Re-read the ERP-owned figures for this device. */
    fun refreshErpFigures() {
        viewModelScope.launch { _erpFigures.value = TodayConfig.erpFigures(ctx) }
    }

    /**
     * Re-read the day window and the two targets from [TodayConfig], falling
     * back to defaults for anything that cannot be read.
     */
    fun refreshConfig() {
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            // Without config, fall back to the device's own calendar day so the
            // flows keyed on the window still have something to observe.
            val window =
                runCatching { TodayConfig.dayWindow(ctx, now) }
                    .getOrElse { TodayConfig.calendarDay(now, ZoneId.systemDefault()) }

            // These defaults match the initial values of _dailyTarget and _talkTargetMin. A failed
            // read therefore restores the starting state rather than keeping a value read earlier.
            val dailyTarget = runCatching { TodayConfig.dailyTarget(ctx) }.getOrDefault(0)
            val talkTargetMin = runCatching { TodayConfig.talkTargetMin(ctx) }.getOrDefault(300)
            // All three values are written only after every read has finished, so collectors never
            // see a new window with old targets. A new window cancels and restarts the DAO queries
            // keyed on it through flatMapLatest.
            _dayWindow.value = window
            _dailyTarget.value = dailyTarget
            _talkTargetMin.value = talkTargetMin
        }
    }

    /**
     * "Sync now": enqueue a one-time sync, then report the outcome as a message.
     */
    fun syncNow(nothingWaitingText: String, queuedText: String, failedText: String) {
        // Read before enqueueing, so the message describes the backlog as it was when the sync was
        // requested. For example, 3 unsynced gives queuedText and 0 gives nothingWaitingText.
        val unsynced = unsyncedCount.value
        val enqueued =
            runCatching { SyncScheduler.syncNow(ctx) }
                .onFailure { Log.w(TAG, "could not enqueue sync", it) }
                .getOrDefault(false)

        // A thrown exception and a false return both end up here and report failedText.
        if (!enqueued) {
            send(TodayEvent.Message(failedText))
            return
        }

        send(TodayEvent.Message(if (unsynced > 0) queuedText else nothingWaitingText))
    }

    /** Arm the periodic background sync. */
    fun ensureSyncScheduled() {
        runCatching { SyncScheduler.ensurePeriodic(ctx) }
            .onFailure { Log.w(TAG, "could not arm periodic sync", it) }
    }

    fun onSessionExpired() {
        // Nothing in this class sets this back to false.
        _sessionExpired.value = true
    }

    // ── Internals ────────────────────────────────────────────────────────────

    private fun send(event: TodayEvent) {
        // trySend never suspends. If the buffer is full the event is dropped. receiveAsFlow hands
        // each event to only one collector.
        _events.trySend(event)
    }

    /**
     * Log an upstream failure and emit zero instead.
     */
    private fun Flow<Int>.catchToZero(name: String): Flow<Int> = this.catch { e ->
        Log.w(TAG, "$name stream failed: ${e.javaClass.simpleName}: ${e.message}")
        // After this fallback the flow completes. The state holds 0 and does not re-subscribe
        // until every collector has been gone longer than STOP_TIMEOUT_MS and a new one starts it
        // again.
        emit(0)
    }

    /**
     * A gap of up to STOP_TIMEOUT_MS with no subscribers keeps every upstream collection alive, so
     * a quick resubscribe does not restart the DAO queries.
     */
    private companion object {
        const val TAG = "TodayViewModel"

        /** How often time-relative figures are re-evaluated while on screen. */
        const val TICK_INTERVAL_MS = 60_000L

        /** Keep collecting briefly after the last subscriber leaves. */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
