package com.obletor.callertracker.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.ui.DispositionActivity
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A simulated call for practice (sample) leads. It never touches the dialer.
 *
 * A practice lead ([com.obletor.callertracker.data.local.LeadEntity.isSample])
 * still goes through the disposition screen, with a randomly picked talk
 * time in place of a real call.
 */
object PracticeCall {

    private const val TAG = "PracticeCall"

    /**
     * One in this many practice calls is simulated as "not answered"
     * (0 seconds); the rest get a talk time in
     * [MIN_CONNECTED_SEC]..[MAX_CONNECTED_SEC].
     */
    const val UNANSWERED_ONE_IN = 4

    /** Shortest simulated talk time of an answered practice call, in seconds. */
    const val MIN_CONNECTED_SEC = 20

    /** Longest simulated talk time of an answered practice call, in seconds. */
    const val MAX_CONNECTED_SEC = 240

    /**
     * Reads the lead's `isSample` flag from the database ([AppDatabase]).
     *
     * Treats any failure as "not a practice lead", so a read error never
     * turns a real lead's call into a fake one.
     */
    suspend fun isPracticeLead(context: Context, leadId: Long): Boolean {
        // Any throw from the read, including opening the database, lands in the getOrElse branch
        // below and yields false.
        return runCatching {
            withContext(Dispatchers.IO) {
                // The application context is passed on rather than the caller's. A missing row
                // gives null, which is not equal to true, so an unknown lead id counts as a real
                // lead.
                AppDatabase.get(context.applicationContext)
                    .leadDao()
                    .getById(leadId)
                    ?.isSample == true
            }
        }.getOrElse { t ->
            Log.w(TAG, "could not read lead $leadId; treating as a real lead", t)
            false
        }
    }

    /**
     * Simulates a call for [leadId]: picks a talk time (see
     * [UNANSWERED_ONE_IN]) and opens [DispositionActivity] with it instead of
     * placing a real call. See [CallResult] for the return value's meaning.
     */
    suspend fun simulate(context: Context, leadId: Long, phone: String?): CallResult {
        // A null phone becomes an empty string and surrounding spaces are dropped, so the screen
        // and the returned result carry the same number.
        val callNumber = phone?.trim().orEmpty()
        // Taken once, so the disposition screen and CallResult.Placed report the same start time.
        val startedAt = System.currentTimeMillis()
        // Drawn once and used for both the intent and the log line. For example, 0 about one call
        // in four, otherwise something like 137.
        val talkSec = randomDurationSec()

        // No phone app is opened, so the disposition screen is handed the
        // simulated talk time directly.
        val intent = DispositionActivity.newIntent(
            context,
            leadId,
            callNumber,
            startedAt,
            talkSec,
            "outgoing",
            0L,
            true,
        )
        // The `!is Activity` test smart-casts context, so isFinishing and isDestroyed are only
        // read on an Activity.
        if (context !is Activity || context.isFinishing || context.isDestroyed) {
            // A context without a live activity can't host the new screen in
            // its own task, so give it a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // startActivity runs on the main thread. Main.immediate skips a re-dispatch when the
        // caller is already there.
        return withContext(Dispatchers.Main.immediate) {
            // A failed start, such as no matching activity, becomes CallResult.Failed instead of
            // throwing out of simulate.
            runCatching { context.startActivity(intent) }
                .onSuccess {
                    // Logged only after startActivity has returned.
                    Log.i(TAG, "practice call simulated for lead=$leadId duration=${talkSec}s")
                }
                .fold(
                    onSuccess = {
                        CallResult.Placed(
                            0L,
                            leadId,
                            callNumber,
                            callNumber,
                            startedAt,
                            false,
                            false,
                            true,
                        )
                    },
                    onFailure = { t ->
                        Log.e(TAG, "could not open the practice disposition", t)
                        CallResult.Failed(t)
                    },
                )
        }
    }

    /**
     * The simulated talk time for one practice call: a one in
     * [UNANSWERED_ONE_IN] chance of zero ("not answered"), otherwise a random
     * duration in [MIN_CONNECTED_SEC]..[MAX_CONNECTED_SEC].
     *
     * Takes the [Random] as a parameter so it can be driven by a seeded source.
     */
    internal fun randomDurationSec(random: Random = Random.Default): Int {
        // nextInt(4) yields 0..3, so exactly one value in four counts as unanswered.
        val unanswered = random.nextInt(UNANSWERED_ONE_IN) == 0
        // The upper bound of nextInt is exclusive, hence the +1; this draws 20..240 inclusive.
        return if (unanswered) 0 else random.nextInt(MIN_CONNECTED_SEC, MAX_CONNECTED_SEC + 1)
    }
}
