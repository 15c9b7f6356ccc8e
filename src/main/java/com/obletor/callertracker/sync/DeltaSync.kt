package com.obletor.callertracker.sync

import android.content.Context
import android.util.Log
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.ApiResult
import com.obletor.callertracker.data.remote.MyFiguresDto
import com.obletor.callertracker.data.remote.V2Mappers
import com.obletor.callertracker.data.sync.PackStore
import com.obletor.callertracker.data.sync.SyncCursor
import com.obletor.callertracker.data.wipe.DeadMan
import com.obletor.callertracker.data.wipe.Wipe

/**
 * Counted-per-section delta pull.
 *
 * The loop: send the last-ok instant as `?since=`, apply what comes back, then apply the
 * `deleted_ids` list. Then persist `server_time` as the next cursor, tick the dead-man
 * watchdog, and sync status, in one place.
 *
 * A mismatched `config_version` forces ONE unconditional full pull so the whole client
 * re-derives its static config. A second mismatch in the same run gives up rather than looping.
 */
object DeltaSync {

    private const val TAG = "DeltaSync"

    /** At most one nested full pull per run. */
    private const val MAX_DEPTH = 1

    /** What a pull did, in terms the worker can act on. */
    sealed class Outcome {
        data class Applied(
            val leads: Int,
            val followups: Int,
            val history: Int,
            val notifications: Int,
            val templates: Int,
            val campaigns: Int,
            val configRefetched: Boolean,
        ) : Outcome()

        data object Unauthorized : Outcome()
        data class Offline(val cause: Throwable) : Outcome()
        data class Unavailable(val code: Int, val message: String?) : Outcome()
        data class Refused(val code: Int, val message: String?) : Outcome()
        data class Wiped(val reason: String?) : Outcome()

        /** Map to the retry policy vocabulary. */
        fun toSyncOutcome(): SyncOutcome = when (this) {
            // A fully-applied pull counts as a successful sync.
            is Applied -> SyncOutcome.OK
            // Terminal: backoff cannot fix these.
            is Unauthorized -> SyncOutcome.UNAUTHORIZED
            is Wiped -> SyncOutcome.UNAUTHORIZED
            // Retried later.
            is Offline -> SyncOutcome.RETRY
            is Unavailable -> SyncOutcome.RETRY
            is Refused -> SyncOutcome.RETRY
        }
    }

    /**
     * The normal incremental pull: everything changed since the last successful sync.
     * The cursor is only advanced once a pass has been applied.
     */
    suspend fun pull(context: Context): Outcome = pull(context, depth = 0, forceFull = false)

    /**
     * Fetch the WHOLE register, not just what changed since the last pull: the stored
     * cursor is ignored.
     */
    suspend fun pullFull(context: Context): Outcome = pull(context, depth = 0, forceFull = true)

    private suspend fun pull(context: Context, depth: Int, forceFull: Boolean): Outcome {
        val app = context.applicationContext
        val db = AppDatabase.get(app)

        val since = if (forceFull) null else SyncCursor.since(app)
        // This is read before the call, so the comparison below uses the version held before this
        // pass.
        val clientConfigVersion = SyncCursor.configVersion(app)
        Log.i(TAG, "pull since=${since ?: "<everything>"} depth=$depth")

        val result = ApiClientV2.call(app) { it.sync(since) }
        val payload = when (result) {
            is ApiResult.Success -> result.data
            is ApiResult.Unauthorized -> return Outcome.Unauthorized
            is ApiResult.NetworkError -> return Outcome.Offline(result.cause)
            is ApiResult.HttpError -> {
                // A transient server failure only ever schedules another try.
                if (SyncOutcome.isTransient(result.code)) {
                    // This is checked before the 426 and cursor rules, so a transient failure
                    // never drops the cursor.
                    return Outcome.Unavailable(result.code, result.message)
                }
                // 426 is the server refusing THIS build. No cursor reset can fix that.
                if (result.code == 426) return Outcome.Refused(result.code, result.message)
                // Any other refusal with a `since` cursor is treated as the server refusing
                // THIS cursor: drop it and pull the whole register once.
                if (since != null && depth < MAX_DEPTH) {
                    Log.w(TAG, "sync refused ${result.code} with since=$since; " +
                        "dropping the cursor and retrying full")
                    // The stored cursor is dropped before the retry. Since the retry is forced
                    // full, it sends no since at all.
                    SyncCursor.reset(app)
                    return pull(app, depth = depth + 1, forceFull = true)
                }
                return Outcome.Refused(result.code, result.message)
            }
        }

        // The server can order a wipe inside a successful response.
        payload.wipe?.takeIf { it.isArmed }?.let { order ->
            Log.w(TAG, "sync response armed a wipe: reason=${order.reason}")
            // A missing reason falls back to "deactivated". Returning here skips the watchdog,
            // every section and the cursor.
            Wipe.execute(app, order.reason ?: "deactivated")
            return Outcome.Wiped(order.reason)
        }

        // The phone talked to the server, so the watchdog is satisfied.
        DeadMan.touch(app)
        DeadMan.setDays(app, payload.deadManDays)

        // One timestamp is shared by every lead mapped in this pass.
        val nowMillis = System.currentTimeMillis()

        val deleted = payload.deletedIds

        PackStore.apply(app, payload.pack, payload.calendar)

        // Talk-time target; only positive values are stored.
        payload.talkTargetMin?.takeIf { it > 0 }?.let { target ->
            runCatching { SyncCursor.putRaw(app, "talk_target_min", target.toString()) }
                .onFailure { Log.w(TAG, "talk target not stored: ${it.javaClass.simpleName}") }
        }

        // The rep's own figures, stored raw as JSON.
        payload.myFigures?.let { figures ->
            runCatching {
                // The DTO is serialised again with the shared Moshi instance. A failure is only
                // logged and the pull continues.
                val json = ApiClientV2.moshi
                    .adapter(MyFiguresDto::class.java).toJson(figures)
                SyncCursor.putRaw(app, "erp_figures", json)
            }.onFailure { Log.w(TAG, "erp figures not stored: ${it.javaClass.simpleName}") }
        }

        // Delta sections: upsert, then remove what the server says is gone.
        val campaignEntities = V2Mappers.toCampaignEntities(payload.campaigns)
        // A null deleted list or section means nothing was deleted. Campaign, template and lead
        // ids go through unchanged, without the "srv:" copies.
        db.campaignDao().applyDelta(campaignEntities, deleted?.campaigns.orEmpty())
        val templateEntities = V2Mappers.toTemplateEntities(payload.noteTemplates)
        db.noteTemplateDao().applyDelta(templateEntities, deleted?.noteTemplates.orEmpty())
        val leadEntities = V2Mappers.toEntities(payload.leads, nowMillis, ApiClientV2.moshi)
        db.leadDao().applyDelta(leadEntities, deleted?.leads.orEmpty())
        // Numeric server ids are also matched in their local "srv:" form.
        val followupEntities = V2Mappers.toFollowupEntities(payload.followups)
        db.followupDao().applyDelta(followupEntities, localIds(deleted?.followups))
        val historyEntities = V2Mappers.toHistoryEntities(payload.attempts)
        db.attemptHistoryDao().applyDelta(historyEntities, localIds(deleted?.attempts))
        val notificationEntities = V2Mappers.toNotificationEntities(payload.notifications)
        db.notificationDao().applyDelta(notificationEntities, localIds(deleted?.notifications))
        // This runs after every section's upserts and deletes, so it sees the final state of the
        // pass.
        db.attemptHistoryDao().purgeOrphans()

        // config_version. A mismatch means the static config changed.
        val serverConfigVersion = payload.configVersion
        var needFull = false
        // The mismatch is handled in two ways. A full pull adopts the new version in place. An
        // incremental pull records its own position and then runs one full pull. On a full pull
        // the depth is never checked, because the nested call already has a null since.
        if (serverConfigVersion != null && serverConfigVersion != clientConfigVersion) {
            val fullPull = since == null
            if (fullPull) {
                // This WAS the refetch -- apply the static sections, adopt the new version.
                if (payload.campaigns != null) db.campaignDao().replaceAll(campaignEntities)
                if (payload.noteTemplates != null) db.noteTemplateDao().replaceAll(templateEntities)
                SyncCursor.setConfigVersion(app, serverConfigVersion)
                Log.i(TAG, "config_version applied from full pull: $clientConfigVersion -> $serverConfigVersion")
                // The full pull falls through, so its own server_time still becomes the cursor
                // below.
                needFull = true
            } else if (depth < MAX_DEPTH) {
                // Record this pass's position first, so a failure below still moves forward.
                SyncCursor.advance(app, payload.serverTime)
                SyncCursor.markSyncedNow(app, System.currentTimeMillis())
                Log.i(TAG, "config_version moved to $serverConfigVersion; refetching config")
                // The nested pull is forced full, so since is null there. Neither the refusal
                // branch nor this branch can recurse a second time.
                val refetched = pull(app, depth = depth + 1, forceFull = true)
                // Only Unauthorized and Wiped pass through. Every other failed outcome is reported
                // as this pass's counts with configRefetched false.
                return when (refetched) {
                    is Outcome.Applied -> refetched.copy(configRefetched = true)
                    is Outcome.Unauthorized -> refetched
                    is Outcome.Wiped -> refetched
                    // The pass itself succeeded, so the outer counts are kept; the stale
                    // static config is a degraded state, not a failed sync.
                    else -> {
                        Log.w(TAG, "config refetch failed; campaigns and templates stay stale")
                        // The counts are positional and follow the field order of Applied: leads,
                        // followups, history, notifications, templates, campaigns.
                        Outcome.Applied(
                            leadEntities.size, followupEntities.size, historyEntities.size,
                            notificationEntities.size, templateEntities.size, campaignEntities.size,
                            configRefetched = false,
                        )
                    }
                }
            }
        }

        // Cursor. Only reached on a fully-applied pass.
        SyncCursor.advance(app, payload.serverTime)
        SyncCursor.markSyncedNow(app, System.currentTimeMillis())

        Log.i(
            TAG,
            "applied leads=${leadEntities.size} followups=${followupEntities.size} " +
                "history=${historyEntities.size} notifications=${notificationEntities.size} " +
                "templates=${templateEntities.size} campaigns=${campaignEntities.size} " +
                "configRefetched=$needFull",
        )
        return Outcome.Applied(
            leadEntities.size, followupEntities.size, historyEntities.size,
            notificationEntities.size, templateEntities.size, campaignEntities.size,
            configRefetched = needFull,
        )
    }

    /**
     * Trimmed, non-blank ids, each purely numeric one followed by a "srv:"-prefixed copy so
     * both local forms match.
     */
    private fun localIds(ids: List<String>?): List<String> {
        // A null or empty input gives an empty list, so no deletes are applied.
        if (ids.isNullOrEmpty()) return emptyList()
        // The list is sized for the input. It grows when numeric ids add their second form.
        val out = ArrayList<String>(ids.size)
        for (raw in ids) {
            val id = raw.trim()
            if (id.isEmpty()) continue
            out.add(id)
            // Only ASCII digits count. For example, " 42 " gives "42" and "srv:42", "-7" gives
            // only "-7", and a blank entry is skipped.
            if (id.all { it in '0'..'9' }) out.add("srv:$id")
        }
        return out
    }
}
