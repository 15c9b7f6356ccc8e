package com.obletor.callertracker.oem

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.annotation.ColorInt
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.obletor.callertracker.R
import com.obletor.callertracker.service.CallMonitorService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Single source of truth for "is monitoring actually working right now?".
 *
 * Two persisted signals approximate the call monitor service's life:
 *   - a running flag (set on start, cleared on clean stop)
 *   - a heartbeat timestamp
 *
 * When the running flag is set but the heartbeat stops advancing for longer
 * than [HEARTBEAT_STALE_MS], the service is reported as dead.
 *
 * A live ActivityManager.getRunningServices() check decides whether the service
 * is running; the heartbeat is only used when that check throws.
 */
object ServiceHealth {

    /**
     * Changing this name drops all persisted health state.
     */
    private const val PREFS = "oem_service_health"
    private const val MAX_SERVICES = 64

    /** Heartbeat must advance at least this often. */
    const val HEARTBEAT_STALE_MS = 90_000L

    /** Dashboard poll cadence. */
    const val POLL_INTERVAL_MS = 5_000L

    /**
     * Longest heartbeat age for which a set running flag still counts as the
     * service being expected to run.
     */
    const val EXPECTATION_DECAY_MS = 12L * 60L * 60L * 1000L

    /** Coalesce the observed-running heartbeat refresh to this many ms. */
    private const val OBSERVED_WRITE_INTERVAL_MS = 30_000L

    /**
     * These keys are persisted. Renaming one makes stored values read as their defaults.
     */
    private const val KEY_RUNNING_FLAG = "service_running"
    private const val KEY_LAST_START_AT = "last_start_at"
    private const val KEY_LAST_STOP_AT = "last_stop_at"
    private const val KEY_HEARTBEAT_AT = "heartbeat_at"

    /** Categorised runtime posture for the status banner colour. */
    enum class State { ACTIVE, READY, AT_RISK, STOPPED }

    data class Snapshot(
        /** Derived status: ACTIVE / READY / AT_RISK / STOPPED. */
        val state: State,
        /** Service is currently running (live check, or fresh heartbeat if the check failed). */
        val serviceRunning: Boolean,
        /** ms since last heartbeat, null if no heartbeat was recorded. */
        val heartbeatAgeMs: Long?,
        /** Heartbeat is stale while the service is expected to run. */
        val heartbeatStale: Boolean,
        val notificationsEnabled: Boolean,
        val monitorChannelEnabled: Boolean,
        val ignoringBatteryOptimizations: Boolean,
        val backgroundRestricted: Boolean,
        val phoneStatePermission: Boolean,
        val callLogPermission: Boolean,
        val callPhonePermission: Boolean,
        val vendorRestrictive: Boolean,
        val autostartConfirmed: Boolean,
        /**
         * Signed in, running flag set and last heartbeat within [EXPECTATION_DECAY_MS].
         * Distinguishes "not started" from "expected running but dead" — see [killed].
         */
        val expectedRunning: Boolean = false,
    ) {
        /**
         * Same condition as allPermissions in snapshot(). Keep the two in step.
         */
        val permissionsGranted: Boolean
            get() = phoneStatePermission && callLogPermission && callPhonePermission

        /**
         * The service looks killed: its heartbeat went stale, or it was expected to be
         * running but isn't.
         */
        val killed: Boolean
            get() = heartbeatStale || (expectedRunning && !serviceRunning)

        val isStopped: Boolean get() = state == State.STOPPED

        val isHealthy: Boolean get() = state == State.ACTIVE || state == State.READY

        /**
         * Fields the dashboard re-renders read. Excludes [heartbeatAgeMs], which
         * changes on every poll and would defeat the de-duplication of the flow.
         */
        internal fun renderKey(): List<Any?> = listOf(
            state, serviceRunning, heartbeatStale, expectedRunning,
            notificationsEnabled, monitorChannelEnabled,
            ignoringBatteryOptimizations, backgroundRestricted,
            phoneStatePermission, callLogPermission, callPhonePermission,
            vendorRestrictive, autostartConfirmed,
        )
    }

    @JvmStatic
    fun snapshot(context: Context): Snapshot {
        val app = context.applicationContext
        val serviceRunning = isServiceRunning(app)
        // Runs before the heartbeat is read below, so a service seen running refreshes the
        // heartbeat first and is never reported stale on the same poll.
        if (serviceRunning) markObservedRunning(app)

        val now = System.currentTimeMillis()
        val lastHeartbeat = lastHeartbeatAt(app)
        // Null means no heartbeat was ever stored. A heartbeat later than the clock is clamped to
        // an age of 0.
        val ageMs = if (lastHeartbeat > 0L) (now - lastHeartbeat).coerceAtLeast(0L) else null
        val signedIn = isSignedIn(app)

        // Only expected while signed in, flagged running and not older than the decay window.
        val expectedRunning = signedIn &&
            prefs(app).getBoolean(KEY_RUNNING_FLAG, false) &&
            (ageMs ?: Long.MAX_VALUE) <= EXPECTATION_DECAY_MS

        // Stale needs both an expectation and an age over HEARTBEAT_STALE_MS. A 2-minute-old beat
        // is stale, but a 13-hour-old one is not, because expectedRunning has already decayed to
        // false.
        val heartbeatStale = expectedRunning && (ageMs ?: Long.MAX_VALUE) > HEARTBEAT_STALE_MS

        val notifications = areNotificationsEnabled(app)
        val channelEnabled = isMonitorChannelEnabled(app)
        val ignoringBattery = BatteryOptimization.isIgnoring(app)
        val restricted = BatteryOptimization.isBackgroundRestricted(app)
        val phoneState = hasPermission(app, Manifest.permission.READ_PHONE_STATE)
        val callLog = hasPermission(app, Manifest.permission.READ_CALL_LOG)
        val callPhone = hasPermission(app, Manifest.permission.CALL_PHONE)
        val vendorRestrictive = OemAutostartHelper.isRestrictiveVendor()
        val confirmed = OemAutostartHelper.isAutostartConfirmed(app)

        val allPermissions = phoneState && callLog && callPhone
        val channelHealthy = notifications && channelEnabled
        val hasOsRisk = restricted || !ignoringBattery ||
            (vendorRestrictive && !confirmed)

        // Order matters here: missing permissions or a disabled channel outrank everything. An
        // expected service that is dead is STOPPED even with no OS risk. A running service is
        // ACTIVE even when OS risks exist.
        val state = when {
            !allPermissions || !channelHealthy -> State.STOPPED
            // A stale heartbeat gives STOPPED even if the live check says the service is running.
            expectedRunning && (!serviceRunning || heartbeatStale) -> State.STOPPED
            serviceRunning -> State.ACTIVE
            // OS risk is only reported when the service is neither running nor expected to run.
            hasOsRisk -> State.AT_RISK
            else -> State.READY
        }

        return Snapshot(
            state = state,
            serviceRunning = serviceRunning,
            heartbeatAgeMs = ageMs,
            heartbeatStale = heartbeatStale,
            notificationsEnabled = notifications,
            monitorChannelEnabled = channelEnabled,
            ignoringBatteryOptimizations = ignoringBattery,
            backgroundRestricted = restricted,
            phoneStatePermission = phoneState,
            callLogPermission = callLog,
            callPhonePermission = callPhone,
            vendorRestrictive = vendorRestrictive,
            autostartConfirmed = confirmed,
            expectedRunning = expectedRunning,
        )
    }

    /**
     * Poll-based observer the dashboard renders from. Runs on IO. Emits only when
     * the render key changes.
     */
    @JvmStatic
    @JvmOverloads
    fun observe(context: Context, intervalMs: Long = POLL_INTERVAL_MS): Flow<Snapshot> {
        val app = context.applicationContext
        return flow {
            while (true) {
                // Emits immediately, then waits. The loop only ends when the collector cancels,
                // which happens at the delay.
                emit(snapshot(app))
                delay(intervalMs)
            }
        }.distinctUntilChangedBy { it.renderKey() }
            .flowOn(Dispatchers.IO)
    }

    /** True while a [CallMonitorService] instance is running. */
    @JvmStatic
    fun isServiceRunning(context: Context): Boolean {
        try {
            // A missing ActivityManager returns false directly without trying the heartbeat
            // fallback.
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return false
            @Suppress("DEPRECATION")
            val running = manager.getRunningServices(MAX_SERVICES)
                ?.any { it.service.className == CallMonitorService::class.java.name } ?: false
            return running
        } catch (t: Throwable) {
            // getRunningServices can throw; swallow and fall back to heartbeat.
            Log.w(TAG, "getRunningServices threw: ${t.javaClass.simpleName}")
            // Fall back to the heartbeat — a fresh beat means the loop is alive.
            val heartbeat = lastHeartbeatAt(context)
            // A missing beat (0) counts as not running. A beat later than the clock gives a
            // negative age and counts as recent.
            val recent = heartbeat > 0 && (System.currentTimeMillis() - heartbeat) <= HEARTBEAT_STALE_MS
            return recent
        }
    }

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean = try {
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    } catch (t: Throwable) {
        // Assume enabled on failure rather than spuriously alarming the user.
        true
    }

    @JvmStatic
    fun isMonitorChannelEnabled(context: Context): Boolean = try {
        // A missing NotificationManager counts as enabled, matching the fail-open catch.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return true
        val channel = manager.getNotificationChannel("call_monitor")
        // A channel that does not exist yet counts as enabled.
        channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    } catch (t: Throwable) {
        // Same fail-open policy as areNotificationsEnabled.
        true
    }

    private fun hasPermission(context: Context, permission: String): Boolean = try {
        android.content.pm.PackageManager.PERMISSION_GRANTED ==
            androidx.core.content.ContextCompat.checkSelfPermission(context, permission)
    } catch (t: Throwable) {
        // Fails closed, unlike the notification checks: an error counts as not granted, which
        // makes the state STOPPED.
        false
    }

    @JvmStatic
    fun onServiceStarted(context: Context) {
        val now = System.currentTimeMillis()
        // Writes a heartbeat together with the flag so a freshly started service is not
        // immediately seen as stale.
        prefs(context).edit()
            .putBoolean(KEY_RUNNING_FLAG, true)
            .putLong(KEY_LAST_START_AT, now)
            .putLong(KEY_HEARTBEAT_AT, now)
            .apply()
    }

    /** Records a heartbeat timestamp. */
    @JvmStatic
    fun heartbeat(context: Context) {
        prefs(context).edit().putLong(KEY_HEARTBEAT_AT, System.currentTimeMillis()).apply()
    }

    /**
     * A live check saw the service running — set the running flag and refresh the
     * heartbeat so [Snapshot.expectedRunning] stays true.
     *
     * Read-before-write, coalesced to [OBSERVED_WRITE_INTERVAL_MS]: the dashboard polls
     * every [POLL_INTERVAL_MS], so most reads skip the write.
     */
    private fun markObservedRunning(context: Context) {
        val prefs = prefs(context)
        val now = System.currentTimeMillis()
        val lastBeat = prefs.getLong(KEY_HEARTBEAT_AT, 0L)
        val sinceBeat = now - lastBeat
        // Skips the write when the flag is already set and the beat is 0 to 29 s old. For example,
        // a beat 10 s ago is skipped, one 31 s ago is rewritten, and one 5 s in the future
        // (negative age) is rewritten.
        if (prefs.getBoolean(KEY_RUNNING_FLAG, false) &&
            sinceBeat >= 0L && sinceBeat < OBSERVED_WRITE_INTERVAL_MS
        ) return
        prefs.edit()
            .putBoolean(KEY_RUNNING_FLAG, true)
            .putLong(KEY_HEARTBEAT_AT, now)
            .apply()
    }

    /** A stored session is what separates "never started on purpose" from "expected
     *  running but the OS killed us". Fails open like [isMonitorChannelEnabled]. */
    private fun isSignedIn(context: Context): Boolean = try {
        // An exception here treats the user as signed in, so a set flag can still make the service
        // expected.
        com.obletor.callertracker.data.TokenStore.get(context).isLoggedIn
    } catch (t: Throwable) {
        true
    }

    @JvmStatic
    fun onServiceStopped(context: Context) {
        // The heartbeat is left in place. Clearing the flag alone makes expectedRunning false, so
        // stale and killed are no longer reported.
        prefs(context).edit()
            .putBoolean(KEY_RUNNING_FLAG, false)
            .putLong(KEY_LAST_STOP_AT, System.currentTimeMillis())
            .apply()
    }

    @JvmStatic
    fun lastHeartbeatAt(context: Context): Long =
        prefs(context).getLong(KEY_HEARTBEAT_AT, 0L)

    @JvmStatic
    fun lastStartedAt(context: Context): Long =
        prefs(context).getLong(KEY_LAST_START_AT, 0L)

    @JvmStatic
    fun lastStoppedAt(context: Context): Long =
        prefs(context).getLong(KEY_LAST_STOP_AT, 0L)

    /**
     * Clears the persisted running flag so the next poll no longer expects the
     * service to be running.
     */
    @JvmStatic
    fun clearStaleRunningFlag(context: Context) {
        // Only the flag is cleared. The next poll that sees the service running sets it again
        // through markObservedRunning.
        prefs(context).edit().putBoolean(KEY_RUNNING_FLAG, false).apply()
    }

    @JvmStatic
    fun statusLabel(context: Context, snapshot: Snapshot): String = context.getString(
        when (snapshot.state) {
            State.ACTIVE -> R.string.status_monitor_active
            State.READY -> R.string.status_monitor_ready
            State.AT_RISK -> R.string.status_monitor_at_risk
            State.STOPPED -> R.string.status_monitor_stopped
        }
    )

    @JvmStatic
    fun detailText(context: Context, snapshot: Snapshot): String {
        // The first failing check decides the message, so permission problems hide a killed
        // service. READ_CALL_LOG has its own message, separate from the other two permissions.
        val resId = when {
            !snapshot.callPhonePermission || !snapshot.phoneStatePermission ->
                R.string.health_detail_permissions
            !snapshot.callLogPermission -> R.string.health_detail_call_log
            !snapshot.notificationsEnabled -> R.string.health_detail_notifications
            !snapshot.monitorChannelEnabled -> R.string.health_detail_channel
            snapshot.killed -> R.string.health_detail_killed
            snapshot.backgroundRestricted -> R.string.health_detail_restricted
            !snapshot.ignoringBatteryOptimizations -> R.string.health_detail_battery
            snapshot.vendorRestrictive && !snapshot.autostartConfirmed -> R.string.health_detail_autostart
            snapshot.state == State.ACTIVE -> R.string.health_detail_active
            else -> R.string.health_detail_ok
        }
        return context.getString(resId)
    }

    @JvmStatic
    @ColorInt
    fun statusColor(context: Context, snapshot: Snapshot): Int {
        val colorRes = when (snapshot.state) {
            // ACTIVE and READY share a colour and differ only in their label.
            State.ACTIVE, State.READY -> R.color.status_ok
            State.AT_RISK -> R.color.status_warn
            State.STOPPED -> R.color.status_error
        }
        return ContextCompat.getColor(context, colorRes)
    }

    /** True when the banner should prompt the user to fix something. */
    @JvmStatic
    fun isActionable(snapshot: Snapshot): Boolean = !snapshot.isHealthy

    private fun prefs(context: Context): android.content.SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private const val TAG = "ServiceHealth"
}
