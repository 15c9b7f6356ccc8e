/*
 * Applies a login or sync payload to local storage. Targets and shift times go to SyncCursor,
 * campaigns and note templates replace their database tables, and pack, calendar and dead-man
 * settings go to their own stores. Each step runs inside a guard that logs a failure and reports
 * it instead of throwing, except for coroutine cancellation. The combined result decides whether
 * the config version is advanced, so a partly applied config is fetched again.
 */
package com.obletor.callertracker.data.sync

import android.content.Context
import android.util.Log

import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.remote.LoginV2Response
import com.obletor.callertracker.data.remote.ServerConfigDto
import com.obletor.callertracker.data.remote.UserDto
import com.obletor.callertracker.data.remote.V2Mappers
import com.obletor.callertracker.data.wipe.DeadMan

import java.util.concurrent.CancellationException

object ConfigStore {

    private const val TAG = "ConfigStore"

    suspend fun applyLoginConfig(context: Context, body: LoginV2Response): Boolean {
        val user = body.user
        val config = body.config
        // The top-level version wins over the one inside config, and when both are null no version
        // is recorded.
        val version = body.configVersion ?: config?.configVersion
        return apply(context, user, config, version)
    }

    suspend fun apply(
        context: Context,
        user: UserDto?,
        config: ServerConfigDto?,
        configVersion: Int?,
    ): Boolean {
        val app = context.applicationContext
        // Combined with infix and, which does not short-circuit, so every later step still runs
        // after an earlier failure and only the overall result remembers it.
        var complete = true

        // All target values are stored as one step; the first failure skips the rest.
        complete = complete and runGuarded("targets") {
            SyncCursor.putRaw(app, "daily_target", dailyTarget(user, config))
            SyncCursor.putRaw(app, "shift_start", shiftStart(user, config))
            SyncCursor.putRaw(app, "shift_end", shiftEnd(user, config))
            // Unlike the other targets, nothing is written for this key when the value is null.
            talkTargetMin(user, config)?.let { talk ->
                SyncCursor.putRaw(app, "talk_target_min", talk)
            }
        }

        config?.campaigns?.let { campaigns ->
            complete = complete and runGuarded("campaigns") {
                AppDatabase.get(app).campaignDao().replaceAll(V2Mappers.toCampaignEntities(campaigns))
            }
        }
        config?.noteTemplates?.let { templates ->
            complete = complete and runGuarded("note_templates") {
                AppDatabase.get(app).noteTemplateDao()
                    .replaceAll(V2Mappers.toTemplateEntities(templates))
            }
        }

        complete = complete and runGuardedSuspend("pack+calendar") {
            // check turns a false result into an IllegalStateException, so the guard counts it as
            // a failure.
            check(PackStore.apply(app, config?.pack, config?.calendar)) { "pack store reported failure" }
        }

        // Its result is not folded into complete, so a failure here never holds back the config
        // version.
        runGuardedSuspend("dead_man") {
            DeadMan.setDays(app, config?.deadManDays)
            DeadMan.touch(app)
        }

        // A null or zero version leaves the stored version untouched.
        if (configVersion != null && configVersion != 0) {
            if (complete) {
                runGuarded("config_version") {
                    SyncCursor.setConfigVersion(app, configVersion)
                }
            } else {
                Log.w(TAG, "config only partly applied; leaving config_version behind so sync refetches")
            }
        }

        // A count of -1 in this log means the list was absent, not empty.
        Log.i(
            TAG,
            "login config applied: target=${dailyTarget(user, config)} " +
                "shift=${shiftStart(user, config)}-${shiftEnd(user, config)} " +
                "campaigns=${config?.campaigns?.size ?: -1} " +
                "templates=${config?.noteTemplates?.size ?: -1} " +
                "dispositions=${config?.dispositions?.size ?: -1} " +
                "version=$configVersion complete=$complete",
        )
        return complete
    }

    /**
     * The user value wins whenever it is non-null, even when it is not positive: user 0 with
     * config 50 gives null, not "50".
     */
    internal fun dailyTarget(user: UserDto?, config: ServerConfigDto?): String? =
        (user?.dailyTarget ?: config?.dailyTarget)?.takeIf { it > 0 }?.toString()

    internal fun talkTargetMin(user: UserDto?, config: ServerConfigDto?): String? =
        (user?.talkTargetMin ?: config?.talkTargetMin)?.takeIf { it > 0 }?.toString()

    /**
     * Blank or whitespace-only user values fall back to config: user "  " with config "09:00"
     * gives "09:00".
     */
    internal fun shiftStart(user: UserDto?, config: ServerConfigDto?): String? =
        user?.shiftStart?.trim()?.takeIf { it.isNotEmpty() }
            ?: config?.shiftStart?.trim()?.takeIf { it.isNotEmpty() }

    internal fun shiftEnd(user: UserDto?, config: ServerConfigDto?): String? =
        user?.shiftEnd?.trim()?.takeIf { it.isNotEmpty() }
            ?: config?.shiftEnd?.trim()?.takeIf { it.isNotEmpty() }

    private suspend fun runGuardedSuspend(what: String, block: suspend () -> Unit): Boolean = try {
        block()
        true
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the coroutine is not swallowed and reported as a storage
        // failure.
        throw cancelled
    } catch (t: Throwable) {
        Log.w(TAG, "could not store $what: ${t.javaClass.simpleName}: ${t.message}")
        false
    }

    // Inlined so the block may call suspend functions of the caller.
    private inline fun runGuarded(what: String, block: () -> Unit): Boolean = try {
        block()
        true
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (t: Throwable) {
        Log.w(TAG, "could not store $what: ${t.javaClass.simpleName}: ${t.message}")
        false
    }
}
