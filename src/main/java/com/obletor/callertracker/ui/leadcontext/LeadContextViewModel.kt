package com.obletor.callertracker.ui.leadcontext

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.AttemptHistoryEntity
import com.obletor.callertracker.data.local.CampaignEntity
import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.data.local.QueueEntryEntity
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.ApiResult
import com.obletor.callertracker.data.remote.CallableDto
import com.obletor.callertracker.data.remote.LastNoteDto
import com.obletor.callertracker.data.remote.LeadContextResponse
import com.obletor.callertracker.data.remote.V2Mappers
import com.obletor.callertracker.data.remote.userMessage
import com.obletor.callertracker.data.sync.SyncCursor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The lead context screen: the local lead row, timeline, follow-up, queue entry and campaign,
 * enriched by one server refresh. The screen renders from local data immediately; the refresh
 * is best-effort.
 */
class LeadContextViewModel(
    application: Application,
    private val handle: SavedStateHandle,
) : AndroidViewModel(application) {

    internal val app: Application = application
    internal val db = AppDatabase.get(application)

    /** The lead to show, read from the saved state. */
    val leadId: Long = handle.get<Long>("lead_id") ?: 0L

    /** Only a positive id is a real lead. */
    val isValid: Boolean = leadId > 0

    // --------------------------------------------------------------- live state

    private val leadFlow: Flow<LeadEntity?> = db.leadDao().observeLead(leadId)
        .orElse(null, what = "lead")

    // Synced history plus the pending outbox, merged by [mergeTimeline].
    private val timelineFlow: Flow<List<AttemptHistoryEntity>> = db.attemptHistoryDao()
        .observeTimeline(leadId)
        .orElse(emptyList(), what = "timeline")
        .combine(db.attemptDao().observeForLead(leadId).orElse(emptyList(), what = "outbox")) {
            history, outbox ->
            mergeTimeline(history, outbox)
        }

    private val followupFlow: Flow<FollowupEntity?> = db.followupDao()
        .observeActiveForLead(leadId)
        .orElse(null, what = "followup")

    // The lead's queue entry; [build] recomputes the verdict from it.
    private val queueFlow: Flow<QueueEntryEntity?> = db.queueDao().observeEntry(leadId)
        .orElse(null, what = "queue")

    @OptIn(ExperimentalCoroutinesApi::class)
    private val campaignFlow: Flow<CampaignEntity?> = leadFlow
        .map { it?.campaignId ?: 0L }
        .distinctUntilChanged()
        .flatMapLatest { campaignId ->
            if (campaignId <= 0) {
                flowOf(null)
            } else {
                db.campaignDao().observeById(campaignId)
                    .orElse(null, what = "campaign")
            }
        }

    /**
     * What only the server knows (the rollups, the last note, the script). A `MutableStateFlow`
     * merged into [state] means one combine drives rendering.
     */
    private val serverExtras = MutableStateFlow(ServerExtras())

    /** Emits the current time every [TICK_INTERVAL_MS] so the state is rebuilt periodically. */
    private val ticker: Flow<Long> = flow {
        // Loops until collection is cancelled. delay is the cancellation point.
        while (true) {
            emit(System.currentTimeMillis())
            delay(TICK_INTERVAL_MS)
        }
    }

    /** The local half of the screen: lead + timeline + follow-up + queue entry. */
    private val localFlow: Flow<LocalBundle> =
        combine(leadFlow, timelineFlow, followupFlow, queueFlow, ::LocalBundle)

    val state: StateFlow<LeadContextState> = combine(
        localFlow,
        campaignFlow,
        serverExtras,
        ticker,
    ) { local, campaign, extras, now ->
        build(local, campaign, extras, now)
    }
        // Assembly runs off the main thread.
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), LeadContextState.empty(leadId))

    // --------------------------------------------------------------- assembly

    private fun build(
        local: LocalBundle,
        campaign: CampaignEntity?,
        extras: ServerExtras,
        now: Long,
    ): LeadContextState {
        val lead = local.lead
        val timeline = local.timeline

        // Counts: the larger of the server's rollup and the local facts.
        val localAttempts = maxOf(lead?.attemptCount ?: 0, timeline.size)
        // Each count takes the larger of the server rollup and the local facts, so neither an
        // incomplete sync nor a stale rollup makes it drop. For example, a rollup of 3, an
        // attemptCount of 5 and 4 timeline rows give 5.
        val count = maxOf(extras.summaryTotal ?: 0, localAttempts)
        val connected = maxOf(extras.summaryConnected ?: 0, timeline.count { it.durationSec > 0 })

        // The newest attempt that carries a note (the timeline is newest first).
        val noteAttempt = timeline.firstOrNull { !it.notes.isNullOrBlank() }

        // The availability verdict, recomputed for the current time.
        val guardrails = Guardrails.resolve(
            now = now,
            lead = lead,
            queue = local.queue,
            campaign = campaign,
            serverCallable = extras.callable,
        )

        return LeadContextState(
            leadId = leadId,
            loaded = true,
            lead = lead,
            timeline = timeline,
            lastNote = noteAttempt,
            serverLastNote = extras.lastNote,
            followup = local.followup,
            queueEntry = local.queue,
            campaign = campaign,
            bestTimeToReach = extras.bestTimeToReach,
            script = extras.script?.takeIf { it.isNotBlank() } ?: campaign?.script,
            customFields = customFieldsOf(lead),
            attemptTotal = count,
            connectedTotal = connected,
            lastAttemptAt = timeline.firstOrNull()?.startedAt ?: lead?.lastAttemptAt,
            lastConnectedAt = timeline.firstOrNull { it.durationSec > 0 }?.startedAt,
            verdict = guardrails,
            now = now,
        )
    }

    /** `custom_json` as key/value pairs for the fields panel. */
    private fun customFieldsOf(lead: LeadEntity?): List<Pair<String, Any?>> {
        // A blank or absent custom_json, or one that cannot be decoded, gives an empty panel.
        val json = lead?.customJson?.takeIf { it.isNotBlank() } ?: return emptyList()
        return V2Mappers.decodeJson(ApiClientV2.moshi, json)?.map { it.key to it.value }.orEmpty()
    }

    // --------------------------------------------------------------- refresh

    /** `true` while a refresh is in flight. */
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /** The outcome of the most recent refresh, so the screen can show a banner. */
    private val _refreshStatus = MutableStateFlow<RefreshStatus>(RefreshStatus.Idle)
    val refreshStatus: StateFlow<RefreshStatus> = _refreshStatus.asStateFlow()

    /**
     * With no collector, an emitted event is lost. With a slow collector, tryEmit fails once four
     * events are waiting.
     */
    private val _events = MutableSharedFlow<ContextEvent>(extraBufferCapacity = 4)
    val events = _events.asSharedFlow()

    private var refreshJob: Job? = null

    init {
        // The cache read and the refresh are both launched here, and either may finish first.
        if (isValid) {
            loadCachedBestTime()
            logLeadViewed()
            refresh(false)
        }
    }

    /**
     * Fetches the lead context from the server once. A background refresh
     * (`userInitiated = false`) stays silent on failure; a manual one reports its outcome.
     * While a refresh is running, a manual call only shows the spinner.
     */
    fun refresh(userInitiated: Boolean) {
        // An invalid id never reaches the network.
        if (!isValid) return
        // The running job's finally block clears the spinner, so raising it here still ends when
        // that job finishes. No second request starts.
        if (refreshJob?.isActive == true) {
            if (userInitiated) _refreshing.value = true
            return
        }
        refreshJob = viewModelScope.launch {
            _refreshing.value = true
            try {
                when (val result = ApiClientV2.call(app) { fetchLeadContext(it) }) {
                    is ApiResult.Success -> {
                        apply(result.data)
                        // A success clears any earlier Offline or Failed banner.
                        _refreshStatus.value = RefreshStatus.Idle
                    }
                    is ApiResult.Unauthorized ->
                        _events.tryEmit(ContextEvent.SessionExpired)
                    is ApiResult.NetworkError -> {
                        // The Offline banner is set even for a background refresh. Only a manual
                        // refresh also emits the event.
                        _refreshStatus.value = RefreshStatus.Offline
                        if (userInitiated) _events.tryEmit(ContextEvent.Offline)
                    }
                    is ApiResult.HttpError -> {
                        if (userInitiated) {
                            val message = result.userMessage(app)
                            _refreshStatus.value = RefreshStatus.Failed(message)
                            _events.tryEmit(ContextEvent.RefreshFailed(message))
                        } else {
                            // A refused background refresh leaves the banner unchanged.
                            Log.i(TAG, "background refresh refused: ${result.code}")
                        }
                    }
                }
            } finally {
                // Runs on success, failure and cancellation alike, so the spinner never sticks.
                _refreshing.value = false
            }
        }
    }

    /**
     * Folds a refresh into the local database and the in-memory extras. The cursor, the
     * database writes and the best-time cache each fail independently.
     */
    private suspend fun apply(body: LeadContextResponse) {
        // The writes and the cache access run on the IO dispatcher. The serverExtras update is
        // thread-safe.
        withContext(Dispatchers.IO) {
            val moshi = ApiClientV2.moshi
            val now = System.currentTimeMillis()

            // A failure to record the cursor is treated as "no change" so that the persisting
            // still goes ahead.
            val configChanged = try {
                SyncCursor.onResponse(app, body)
            } catch (e: Throwable) {
                Log.w(TAG, "could not record config_version", e)
                false
            }
            if (configChanged) {
                Log.i(TAG, "config_version moved; campaigns and templates are stale")
            }

            // A single try covers every write. A failure stops the writes after it but does not
            // affect the cache or the extras below.
            try {
                val dto = body.lead
                if (dto != null) {
                    val leadEntity = V2Mappers.toEntity(dto, now, moshi)
                        .let { upserted ->
                            // Prefer the server's `customFields` envelope; otherwise keep what
                            // the mapper derived.
                            val envelope = V2Mappers.encodeJson(moshi, body.customFields)
                            // When the encoding yields null, the mapper's customJson is kept.
                            if (envelope != null) upserted.copy(customJson = envelope) else upserted
                        }
                    db.leadDao().applyDelta(listOf(leadEntity), deletedIds = emptyList())
                } else {
                    // No lead in the response: patch only the custom fields of the stored row.
                    if (body.customFields != null) {
                        // Only an existing row is patched. A lead with no local row gets no row
                        // here.
                        val existing = db.leadDao().getById(leadId)
                        if (existing != null) {
                            db.leadDao().upsertAll(
                                listOf(
                                    existing.copy(
                                        customJson = V2Mappers.encodeJson(moshi, body.customFields),
                                    ),
                                ),
                            )
                        }
                    }
                }

                // A blank script counts as none.
                val script = body.script?.trim()?.takeIf { it.isNotEmpty() }
                val campaignDto = body.campaign
                if (campaignDto != null) {
                    // A non-blank response script overrides the campaign's own script in the
                    // stored row.
                    var campaignEntity = V2Mappers.toEntity(campaignDto)
                    if (script != null) {
                        campaignEntity = campaignEntity.copy(script = script)
                    }
                    db.campaignDao().upsertAll(listOf(campaignEntity))
                } else if (script != null) {
                    // No campaign in the response: update the stored campaign's script if it differs.
                    val campaignId = dto?.campaignId ?: db.leadDao().getById(leadId)?.campaignId
                    val existingCampaign = campaignId?.let { db.campaignDao().getById(it) }
                    // Skipping an unchanged script avoids a write, and with it a needless
                    // re-emission to the campaign observer.
                    if (existingCampaign != null && existingCampaign.script != script) {
                        db.campaignDao().upsertAll(listOf(existingCampaign.copy(script = script)))
                    }
                }

                val attempts = V2Mappers.toHistoryEntities(body.timeline)
                if (attempts.isNotEmpty()) {
                    // Refreshes only add or update rows. With no deleted ids, a refresh never
                    // removes local history.
                    db.attemptHistoryDao().applyDelta(attempts, deletedIds = emptyList())
                }

                // The single active follow-up, if the server says there is one.
                val followup = body.followup?.let { V2Mappers.toEntityOrNull(it) }
                if (followup != null) {
                    db.followupDao().applyDelta(listOf(followup), deletedIds = emptyList())
                }
            } catch (e: Throwable) {
                // Persisting is best-effort; the screen keeps showing the local state.
                Log.w(TAG, "could not persist lead context for $leadId", e)
            }

            val best = body.bestTimeToReach?.trim()?.takeIf { it.isNotEmpty() }

            // Cached so the next open can show it before the network answers.
            try {
                // A blank or missing best time is passed as null.
                SyncCursor.putRaw(app, bestTimeKey(leadId), best)
            } catch (e: Throwable) {
                Log.w(TAG, "could not cache best_time_to_reach", e)
            }

            // Every field is replaced from the response; only the script falls back to the
            // previous value.
            val current = serverExtras
            // The whole record is replaced in one atomic update, so a response without a best time
            // clears a value that was shown from the cache.
            current.update { existing ->
                existing.copy(
                    bestTimeToReach = best,
                    callable = body.callable,
                    lastNote = body.lastNote,
                    script = body.script?.trim()?.takeIf { it.isNotEmpty() } ?: existing.script,
                    summaryTotal = body.attemptSummary?.total,
                    summaryConnected = body.attemptSummary?.connected,
                    refreshed = true,
                )
            }
        }
    }

    /** Reads the cached best time once on open. */
    private fun loadCachedBestTime() {
        viewModelScope.launch {
            val cached = try {
                withContext(Dispatchers.IO) { SyncCursor.getRaw(app, bestTimeKey(leadId)) }
            } catch (e: Throwable) {
                Log.w(TAG, "could not read the cached best time", e)
                null
            }
            // A blank cached value counts as none.
            val time = cached?.trim()?.takeIf { it.isNotEmpty() } ?: return@launch
            // Only if no live response has landed yet.
            serverExtras.update { existing ->
                if (existing.refreshed) existing
                else existing.copy(bestTimeToReach = time)
            }
        }
    }

    // --------------------------------------------------------------- analytics

    /** `lead_viewed`, recorded when the screen opens. */
    private fun logLeadViewed() {
        record("lead_viewed", meta = null)
    }

    /** `call_placed`, with the time the call started. */
    fun onCallPlaced(startedAt: Long) {
        record("call_placed", mapOf("started_at" to startedAt))
    }

    private fun record(type: String, meta: Map<String, Any?>?) {
        if (!isValid) return
        viewModelScope.launch { recordEvent(app, leadId, type, encodeMeta(type, meta)) }
    }

    // --------------------------------------------------------------- view-local prefs

    /** Kept in the saved state so it survives recreation. */
    var timelineExpanded: Boolean
        get() = handle.get<Boolean>(KEY_TIMELINE_EXPANDED) ?: false
        set(value) { handle.set(KEY_TIMELINE_EXPANDED, value) }

    /** Kept in the saved state so it survives recreation. */
    var scriptExpanded: Boolean
        get() = handle.get<Boolean>(KEY_SCRIPT_EXPANDED) ?: false
        set(value) { handle.set(KEY_SCRIPT_EXPANDED, value) }

    /** Clear the refresh banner. */
    fun clearRefreshStatus() {
        _refreshStatus.value = RefreshStatus.Idle
    }

    // --------------------------------------------------------------- internals

    /** Serialise a metric meta map to JSON. Returns null instead of throwing. */
    internal fun encodeMeta(type: String, meta: Map<String, Any?>?): String? =
        try {
            JSONObject().apply {
                put("screen", SCREEN_NAME)
                put("app_version", "3.5.1")
                meta?.forEach { (k, v) ->
                    put(k, v ?: JSONObject.NULL)
                }
            }.toString()
        } catch (e: Throwable) {
            Log.w(TAG, "could not encode meta for $type", e)
            // On failure the event is still recorded, with null meta.
            null
        }

    /**
     * Make one local source best-effort: on failure it is logged and [onEmpty] is emitted
     * instead, so the screen still renders without it.
     */
    internal fun <T> Flow<T>.orElse(onEmpty: T, what: String): Flow<T> =
        catch { t ->
            if (t is CancellationException) throw t
            Log.w(TAG, "local $what flow failed; rendering without it", t)
            emit(onEmpty)
        }

    // Adds the outbox rows the history does not hold yet, newest first.
    private fun mergeTimeline(history: List<AttemptHistoryEntity>, outbox: List<PendingAttempt>): List<AttemptHistoryEntity> {
        if (outbox.isEmpty()) return history
        // An outbox row is dropped once the history holds a row whose id equals its uuid. For
        // example, history {a, b} and outbox {b, c} add only c and then re-sort.
        val synced = history.mapTo(HashSet()) { it.id }
        val fresh = outbox.filter { !synced.contains(it.uuid) }.map { it.toTimelineRow() }
        // With nothing new, the history is returned as it is, in its own order, and no sort is
        // done.
        if (fresh.isEmpty()) return history
        return (history + fresh).sortedByDescending { it.startedAt }
    }

    /** A not-yet-synced attempt in the shape the timeline renders. */
    private fun PendingAttempt.toTimelineRow(): AttemptHistoryEntity =
        AttemptHistoryEntity(
            id = uuid,
            serverId = null,
            leadId = leadId,
            startedAt = startedAt,
            durationSec = durationSec.coerceAtLeast(0),
            callType = callType,
            disposition = disposition,
            sentiment = sentiment,
            notes = notes,
            contactName = contactName,
            outcomeDetail = outcomeDetail,
            followupAt = followupAt,
            updatedAt = startedAt,
        )

    companion object {
        private const val TAG = "LeadContextVM"
        private const val SCREEN_NAME = "lead_context"

        private const val KEY_SCRIPT_EXPANDED = "script_expanded"
        private const val KEY_TIMELINE_EXPANDED = "timeline_expanded"

        /** How often [ticker] emits. */
        private const val TICK_INTERVAL_MS = 30_000L

        /** How long [state] stays active after the last subscriber leaves. */
        private const val STOP_TIMEOUT_MS = 5_000L

        /** The cache key for a lead's best time to reach. */
        fun bestTimeKey(leadId: Long): String = "lead_context.best_time.$leadId"
    }

    /** The local-backed inputs of [build], combined as one flow. */
    internal data class LocalBundle(
        val lead: LeadEntity?,
        val timeline: List<AttemptHistoryEntity>,
        val followup: FollowupEntity?,
        val queue: QueueEntryEntity?,
    )

    /** The server-only inputs of [build]. */
    private data class ServerExtras(
        val bestTimeToReach: String? = null,
        val callable: CallableDto? = null,
        val lastNote: LastNoteDto? = null,
        val script: String? = null,
        val summaryTotal: Int? = null,
        val summaryConnected: Int? = null,
        /** Set once a live response has been applied. */
        val refreshed: Boolean = false,
    )
}
