package com.obletor.callertracker.ui.calling

import android.app.Application
import android.telephony.TelephonyManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obletor.callertracker.R
import com.obletor.callertracker.call.CallResult
import com.obletor.callertracker.data.ActivityType
import com.obletor.callertracker.data.local.ActivityEntity
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.AttemptHistoryEntity
import com.obletor.callertracker.data.local.CampaignDao
import com.obletor.callertracker.data.local.CampaignEntity
import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.data.local.QueueEntryEntity
import com.obletor.callertracker.data.remote.LockOutcome
import com.obletor.callertracker.sync.QueueSync
import com.obletor.callertracker.sync.SyncOutcome
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Calling mode: walks the caller through the queue one lead at a time. The [session] is kept in
 * [CallingSessionStore] on every change, so a killed app picks up where it stopped, including a
 * call still waiting for its outcome.
 */
class CallingModeViewModel(application: Application) : AndroidViewModel(application) {

    internal val app: Application = application
    private val db = AppDatabase.get(application)
    internal val campaignDao: CampaignDao = db.campaignDao()

    /** The running session, restored when one was left active. */
    internal var session: CallingSession =
        CallingSessionStore.load(app) ?: CallingSession.start(System.currentTimeMillis())

    internal val _state = MutableStateFlow(CallingUiState())
    val state: StateFlow<CallingUiState> = _state.asStateFlow()

    /** One-shot events, kept until the screen collects them. */
    private val _events = Channel<CallingEvent>(Channel.BUFFERED)
    internal val events: Flow<CallingEvent> = _events.receiveAsFlow()

    private val callState = CallStateWatcher(app)
    private var leadJob: Job? = null
    private var awaitJob: Job? = null

    init {
        if (!CallingSessionStore.isActive(app)) log(ActivityType.SESSION_START)
        persist()
        viewModelScope.launch { db.queueDao().observeSize().collect(ObserveQueueSizeCollector(this@CallingModeViewModel)) }
        callState.start(::onCallState)
        if (session.currentLeadId > 0) {
            showLead(session.currentLeadId)
            session.await?.let(::watchOutcome)
        } else {
            advance()
        }
    }

    override fun onCleared() {
        callState.stop()
    }

    // ------------------------------------------------------------------ the walk

    /** The next callable lead after the current one, or the exhausted panel when none is left. */
    private fun advance() {
        leadJob?.cancel()
        show(CallingPhase.LOADING)
        viewModelScope.launch {
            val next = db.queueDao().nextCallableAfter(session.currentPosition, session.visited)
            if (next == null) {
                session = session.copy(currentLeadId = 0L)
                persist()
                show(CallingPhase.EXHAUSTED)
                return@launch
            }
            val leadId = next.entry.leadId
            session = session.copy(
                currentLeadId = leadId,
                currentPosition = next.entry.position,
                visited = session.visited + leadId,
            )
            persist()
            showLead(leadId)
        }
    }

    private fun showLead(leadId: Long) {
        show(CallingPhase.LEAD)
        bindLead(leadId)
    }

    /** A fresh state for [phase], keeping the session's figures and the queue size. */
    private fun show(phase: CallingPhase) {
        _state.update { CallingUiState(phase = phase, queueTotal = it.queueTotal, offline = it.offline, refreshing = it.refreshing) }
        persist()
    }

    /** Follows the lead's row, queue entry, campaign, follow-up and merged timeline into [state]. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun bindLead(leadId: Long) {
        leadJob?.cancel()
        val lead = db.leadDao().observeLead(leadId)
        val campaign = BindLeadCampaignIdFlow(lead).distinctUntilChanged()
            .transformLatest<Long?, CampaignEntity?> { BindLeadFlatMapLatest(this@CallingModeViewModel)(this, it) }
        val identity = combine(
            lead.filterNotNull(),
            db.queueDao().observeEntry(leadId),
            campaign,
            db.followupDao().observeActiveForLead(leadId),
        ) { l, entry, c, followup -> BindLeadIdentityLambda()(l, entry, c, followup) }
        val history = BindLeadHistoryFlow(
            combine(db.attemptHistoryDao().observeTimeline(leadId), db.attemptDao().observeForLead(leadId)) { server, pending ->
                BindLeadTimelineLambda(this@CallingModeViewModel)(server, pending)
            },
        )
        leadJob = viewModelScope.launch {
            combine(identity, history) { i, h -> BindLeadPairLambda()(i, h) }
                .collect(BindLeadStateCollector(this@CallingModeViewModel, leadId))
        }
    }

    /** Synced history plus the outbox rows it does not hold yet, newest first. */
    internal fun mergeTimeline(server: List<AttemptHistoryEntity>, pending: List<PendingAttempt>): List<AttemptHistoryEntity> {
        val synced = server.mapTo(HashSet()) { it.id }
        val outbox = pending.filter { it.uuid !in synced }.map {
            AttemptHistoryEntity(
                id = it.uuid,
                leadId = it.leadId,
                startedAt = it.startedAt,
                durationSec = it.durationSec.coerceAtLeast(0),
                callType = it.callType,
                disposition = it.disposition,
                sentiment = it.sentiment,
                notes = it.notes,
                contactName = it.contactName,
                outcomeDetail = it.outcomeDetail,
                followupAt = it.followupAt,
                reason = it.reason,
                direction = it.direction,
            )
        }
        return (server + outbox).sortedWith(MergeTimelineComparator())
    }

    // ------------------------------------------------------------------ the caller's actions

    /** Skips the lead on screen; while a call waits for its outcome, moves on without one. */
    fun next() {
        if (session.await != null) {
            awaitJob?.cancel()
            _events.trySend(CallingEvent.Message(R.string.calling_no_outcome_saved))
            finishAwait(null)
        } else {
            log(ActivityType.LEAD_SKIPPED, "reason" to "skipped")
            advance()
        }
    }

    fun pause() {
        if (session.paused) return
        session = session.copy(activeMillis = session.elapsedMillis(System.currentTimeMillis()), resumedAt = 0L)
        persist()
        log(ActivityType.SESSION_PAUSE)
    }

    fun resume() {
        if (!session.paused) return
        session = session.copy(resumedAt = System.currentTimeMillis())
        persist()
        log(ActivityType.SESSION_RESUME)
    }

    /** Ends the session: it is forgotten, and the screen closes. */
    fun exit() {
        awaitJob?.cancel()
        viewModelScope.launch {
            logActivity(ActivityType.SESSION_END, session.currentLeadId, sessionMeta())
            CallingSessionStore.clear(app)
            _events.send(CallingEvent.Finished)
        }
    }

    /** Active time so far, without the paused spans. */
    fun elapsedMillis(): Long = session.elapsedMillis(System.currentTimeMillis())

    /**
     * Locks the lead on screen for a call. Returns the lead to dial, or null when it can't be
     * dialled now; a lead another caller holds is skipped with its reason. A lock that can't be
     * had for any other reason does not stop the call.
     */
    suspend fun lockForDial(): LeadEntity? {
        val lead = _state.value.takeIf { it.dialEnabled }?.lead ?: return null
        _state.update { it.copy(lockPending = true) }
        val outcome = try {
            LeadLock.acquire(app, lead.id)
        } finally {
            _state.update { it.copy(lockPending = false) }
        }
        if (outcome !is LockOutcome.Conflict) return lead
        val holder = outcome.holderName
        _events.trySend(
            if (holder != null) {
                CallingEvent.Message(R.string.calling_skipped_locked, holder, R.string.t_calling_skipped_locked, listOf("lead"))
            } else {
                CallingEvent.Message(
                    R.string.calling_skipped_locked_unknown,
                    template = R.string.t_calling_skipped_locked_unknown,
                    keys = listOf("caller", "lead"),
                )
            },
        )
        log(ActivityType.LEAD_SKIPPED, "reason" to "locked")
        advance()
        return null
    }

    /** A call [CallPlacer][com.obletor.callertracker.call.CallPlacer] placed for the lead on screen. */
    fun onCallResult(result: CallResult) {
        viewModelScope.launch { OnCallResultCoroutine(result, this@CallingModeViewModel)() }
    }

    /**
     * Waits for the outcome of [await], keeping the lead's lock alive meanwhile; once the outcome
     * form is saved (or the call is otherwise handled) the session counts the call and moves on.
     */
    internal fun watchOutcome(await: AwaitedCall) {
        awaitJob?.cancel()
        awaitJob = viewModelScope.launch {
            val extender = launch {
                while (true) {
                    delay(LeadLock.EXTEND_INTERVAL_MS)
                    LeadLock.extend(app, await.leadId)
                }
            }
            outcomeSignal(await).first { WatchOutcomeFirstHit()(it) }
            extender.cancel()
            // The form saves the attempt and resolves the call together, but the sources may report
            // them one at a time: the outcome is read again once all of them hold it.
            finishAwait(outcomeSignal(await).first())
        }
    }

    private fun outcomeSignal(await: AwaitedCall): Flow<Outcome> = combine(
        OutcomeSignalPendingFlow(db.attemptDao().observeForLead(await.leadId), await),
        OutcomeSignalHistoryFlow(db.attemptHistoryDao().observeTimeline(await.leadId), await),
        OutcomeSignalHandledFlow(db.pendingCallDao().observeUnresolved(), await),
    ) { attempt, entity, handled -> OutcomeSignalCombiner()(attempt, entity, handled) }

    /** Counts the awaited call (connected when it lasted), then moves on to the next lead. */
    private fun finishAwait(outcome: Outcome?) {
        session = session.copy(
            await = null,
            callsPlaced = session.callsPlaced + 1,
            connected = session.connected + if ((outcome?.durationSec ?: 0) > 0) 1 else 0,
        )
        advance()
    }

    /** An incoming call pauses the session, unless it is the call being waited on. */
    private fun onCallState(state: Int) {
        if (state != TelephonyManager.CALL_STATE_RINGING || session.await != null || session.paused) return
        pause()
        _events.trySend(CallingEvent.Message(R.string.calling_paused_incoming_call))
    }

    // ------------------------------------------------------------------ the queue

    /** Fetches the queue from the server and walks it again from the top; history is backfilled after. */
    fun refreshQueue() {
        if (_state.value.refreshing) return
        viewModelScope.launch {
            _state.update { it.copy(refreshing = true) }
            val outcome = QueueSync.refresh(app)
            _state.update { it.copy(refreshing = false, offline = outcome == SyncOutcome.RETRY) }
            when (outcome) {
                SyncOutcome.UNAUTHORIZED -> _events.send(CallingEvent.SessionExpired)
                SyncOutcome.RETRY -> Unit
                SyncOutcome.OK -> {
                    launch { RefreshQueueBackfill(this@CallingModeViewModel).run() }
                    if (session.currentLeadId == 0L) {
                        session = session.copy(currentPosition = CallingSession.POSITION_BEFORE_START)
                        advance()
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ persistence and logs

    /** Saves the session and mirrors its figures into [state]. */
    internal fun persist() {
        CallingSessionStore.save(app, session)
        _state.update {
            it.copy(
                paused = session.paused,
                awaitingOutcome = session.await != null,
                callsPlaced = session.callsPlaced,
                sessionConnected = session.connected,
            )
        }
    }

    /** One local activity row, uploaded by the next sync; a failed write is only logged. */
    internal suspend fun logActivity(type: String, leadId: Long, meta: Map<String, Any>) {
        runCatching {
            db.activityDao().insert(
                ActivityEntity(
                    uuid = UUID.randomUUID().toString(),
                    type = type,
                    leadId = leadId.takeIf { it > 0 },
                    occurredAt = System.currentTimeMillis(),
                    metaJson = JSONObject(meta).toString(),
                ),
            )
        }.onFailure { Log.w(TAG, "could not log $type", it) }
    }

    private fun log(type: String, vararg meta: Pair<String, Any>) {
        val leadId = session.currentLeadId
        viewModelScope.launch { logActivity(type, leadId, sessionMeta() + meta) }
    }

    private fun sessionMeta(): Map<String, Any> = mapOf(
        "session_id" to session.sessionId,
        "calls_placed" to session.callsPlaced,
        "connected" to session.connected,
        "active_ms" to elapsedMillis(),
    )

    /** The lead's synced and pending attempts, as the timeline shows them. */
    internal data class History(
        val lastNote: AttemptHistoryEntity?,
        val timeline: List<AttemptHistoryEntity>,
        val attempts: Int,
        val connected: Int,
    )

    /** The lead with its queue entry, campaign and active follow-up. */
    internal data class Identity(
        val lead: LeadEntity,
        val entry: QueueEntryEntity?,
        val campaign: CampaignEntity?,
        val followup: FollowupEntity?,
    )

    /** What is known of an awaited call: its duration once an attempt holds it, and whether it was handled. */
    internal data class Outcome(val durationSec: Int?, val handled: Boolean)

    private companion object {
        const val TAG = "CallingModeViewModel"
    }
}
