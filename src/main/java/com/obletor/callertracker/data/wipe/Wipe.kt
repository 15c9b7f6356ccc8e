package com.obletor.callertracker.data.wipe

import android.content.Context
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkManager

import com.obletor.callertracker.alarm.FollowupAlarms
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.ApiResult
import com.obletor.callertracker.data.remote.CallerEventDto
import com.obletor.callertracker.data.remote.EventsRequest
import com.obletor.callertracker.data.remote.SessionEvents
import com.obletor.callertracker.data.terminology.Terminology
import com.obletor.callertracker.push.PushRegistrar
import com.obletor.callertracker.service.CallMonitorService
import com.obletor.callertracker.sync.SyncScheduler
import com.obletor.callertracker.util.TimeFmt

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Local-data wipe.
 *
 * Clears the device state that could expose data or keep the agent
 * logged in:
 *  • sync and every WorkManager job
 *  • the running foreground monitor and push registration
 *  • scheduled follow-up alarms + posted notifications
 *  • stored tokens (TokenStore)
 *  • the Room database
 *  • dead-man state
 *  • in-memory terminology
 *
 * Every step runs in its own try/catch, so a failure in one step never
 * stops the others. [execute] returns true only when no step threw.
 * A second in-flight execution is a no-op and returns false.
 *
 * Before anything is cleared, a best-effort `wiped` status event is posted
 * to the server. Delivery is bounded ([EVENT_BUDGET_MS]) and fail-silent.
 */
object Wipe {

    private const val TAG = "Wipe"

    /** Bounds the best-effort wiped event so a dead network can't stall teardown. */
    private const val EVENT_BUDGET_MS = 8_000L

    private val running = AtomicBoolean(false)

    suspend fun execute(context: Context, reason: String): Boolean {
        // A second call made while a wipe is running returns false at once. It does not wait for
        // the running wipe to finish.
        if (!running.compareAndSet(false, true)) {
            Log.i(TAG, "wipe already in progress; ignoring ($reason)")
            return false
        }
        try {
            val app = context.applicationContext
            Log.w(TAG, "WIPING local data: reason=$reason")
            // Runs on IO and non-cancellable so the wipe completes even if the
            // caller's scope is cancelled.
            return withContext(Dispatchers.IO + NonCancellable) { run(app, reason) }
        } finally {
            // The flag is reset even when run throws, so a later wipe can still start.
            running.set(false)
        }
    }

    /** Each step isolated; returns true iff none threw. */
    internal suspend fun run(app: Context, reason: String): Boolean {
        // This stays true only if every tracked step returns true. The notice, terminology and
        // event steps never change it.
        var complete = true
        // Record the sign-out notice first. Best-effort.
        runCatching { WipeNotice.record(app, reason) }
            .onFailure { Log.w(TAG, "notice failed: ${it.javaClass.simpleName}: ${it.message}") }
        // Best-effort status ping while credentials still exist — bounded by
        // EVENT_BUDGET_MS, and a no-op when already logged out.
        postWipedEvent(app, reason)
        // The step call sits left of && so it always runs. Written as "complete && step(...)",
        // every later step would be skipped once one had failed.
        complete = step("sync cancel") { SyncScheduler.onSignedOut(app) } && complete
        complete = step("work cancel") { WorkManager.getInstance(app).cancelAllWork() } && complete
        complete = step("monitor stop") { CallMonitorService.stop(app) } && complete
        complete = step("push unregister") { PushRegistrar.onSignedOut(app) } && complete
        complete = stepSuspend("alarm cancel") {
            val pending = FollowupAlarms.cancelAllPending(app)
            Log.i(TAG, "cancelled $pending follow-up alarms")
        } && complete
        complete = step("notification cancel") {
            NotificationManagerCompat.from(app).cancelAll()
        } && complete
        complete = step("token clear") { TokenStore.get(app).clear() } && complete
        complete = stepSuspend("database wipe") { AppDatabase.wipe(app) } && complete
        complete = stepSuspend("dead-man clear") { DeadMan.clear(app) } && complete
        // Clear in-memory terminology; a failure here doesn't affect the result.
        runCatching { Terminology.clear() }
            .onFailure { Log.w(TAG, "terminology clear failed: ${it.javaClass.simpleName}: ${it.message}") }

        // Notify observers after the wipe.
        SessionEvents.notifyWiped(reason)
        // These calls are outside any step, so an exception from them leaves run and execute
        // instead of turning into a false result.
        SessionEvents.notifyUnauthorized()
        Log.w(TAG, "wipe finished: complete=$complete reason=$reason")
        return complete
    }

    /**
     * Best-effort "this device was just wiped" status event, sent directly to the
     * server while credentials are still present, bounded by [EVENT_BUDGET_MS] and
     * entirely fail-silent.
     */
    private suspend fun postWipedEvent(app: Context, reason: String) {
        // This must run before the token clear step, while credentials still exist. When there is
        // no login, no event is posted and no time is spent.
        if (!TokenStore.get(app).isLoggedIn) return
        val ev = CallerEventDto(
            uuid = UUID.randomUUID().toString(),
            type = "wiped",
            at = TimeFmt.toIso8601(System.currentTimeMillis()),
            payload = mapOf("reason" to reason),
        )
        try {
            // The timeout still fires inside the NonCancellable context and throws
            // TimeoutCancellationException. That caps the wait at 8 seconds before teardown goes
            // on.
            withTimeout(EVENT_BUDGET_MS) {
                val res = ApiClientV2.call(app) { it.events(EventsRequest(listOf(ev))) }
                if (res is ApiResult.Success) Log.i(TAG, "wiped event delivered")
                else Log.w(TAG, "wiped event not delivered: ${res.javaClass.simpleName}")
            }
        } catch (e: TimeoutCancellationException) {
            Log.w(TAG, "wiped event timed out; proceeding")
        } catch (e: Throwable) {
            Log.w(TAG, "wiped event failed: ${e.javaClass.simpleName}; proceeding")
        }
    }

    /** Runs [block], logging and swallowing any throwable. true = no throw. */
    private inline fun step(what: String, block: () -> Unit): Boolean {
        return try {
            block()
            true
        } catch (t: Throwable) {
            Log.w(TAG, "$what failed: ${t.javaClass.simpleName}: ${t.message}")
            false
        }
    }

    /** Suspending variant of [step]. */
    private suspend fun stepSuspend(what: String, block: suspend () -> Unit): Boolean {
        return try {
            block()
            true
        } catch (t: Throwable) {
            // This catches every Throwable, including CancellationException, so a failing step is
            // logged and turned into false.
            Log.w(TAG, "$what failed: ${t.javaClass.simpleName}: ${t.message}")
            false
        }
    }
}
