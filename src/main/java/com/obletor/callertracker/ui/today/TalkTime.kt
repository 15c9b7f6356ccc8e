package com.obletor.callertracker.ui.today

import kotlin.math.roundToInt

/**
 * The daily talk-time goal + progress. Pure and Android-free: it takes the talk time
 * in seconds and the goal in minutes, and computes the thresholds, percentage, and
 * formatted labels.
 *
 *  - default target = 5 hours (300 min) when the goal is unset/0 or negative.
 *  - bar fill caps at 100 %; the summary shows the exact (uncapped) percentage.
 *  - remaining time is shown only while the goal is not yet reached.
 */
object TalkTime {

    const val DEFAULT_TARGET_MIN = 300

    data class Progress(
        val talkSec: Int,
        val targetMin: Int,     // effective goal (default applied if unset/0)
        val percent: Int,       // completion % capped to 0..100
        val percentRaw: Int,    // exact completion %, may exceed 100
        val reached: Boolean,
        val talkText: String,   // human talk time, e.g. "3h 20m"
        val targetText: String, // human goal, e.g. "5h 00m"
        val summary: String,    // display text, e.g. "3h 20m of 5h 00m (67%)"
        val remainingText: String? // e.g. "1h 40m" while in progress; null once reached
    )

    fun of(talkSec: Int, targetMin: Int): Progress {
        val target = if (targetMin > 0) targetMin else DEFAULT_TARGET_MIN
        val talk = talkSec.coerceAtLeast(0)
        val targetSec = target * 60
        /**
         * target is always positive, so targetSec is never zero. For example, 12000 s of 18000 s
         * is 66.67, which rounds to 67.
         */
        val raw = ((talk.toDouble() / targetSec) * 100.0).roundToInt()
        /**
         * This compares seconds, not the rounded percent: 17950 s of 18000 s shows 100% yet is not
         * reached.
         */
        val reached = talk >= targetSec
        val talkText = hoursMinutes(talk)
        val targetText = hoursMinutes(targetSec)
        /**
         * Remaining time rounds up, so it never reads 0m while unreached: 30 s left becomes 60 s,
         * shown as "0h 01m".
         */
        return Progress(
            talkSec = talk,
            targetMin = target,
            percent = raw.coerceIn(0, 100),
            percentRaw = raw,
            reached = reached,
            talkText = talkText,
            targetText = targetText,
            summary = "$talkText of $targetText ($raw%)",
            // Round remaining up to the next whole minute.
            remainingText = if (reached) null
            else hoursMinutes(((targetSec - talk) + 59) / 60 * 60)
        )
    }

    /** Whole-minute human form: "3h 20m", "0h 48m", "1h 00m". */
    fun hoursMinutes(seconds: Int): String {
        // Floors to whole minutes, so 119 s reads "0h 01m".
        val m = seconds.coerceAtLeast(0) / 60
        return "${m / 60}h ${(m % 60).toString().padStart(2, '0')}m"
    }
}
