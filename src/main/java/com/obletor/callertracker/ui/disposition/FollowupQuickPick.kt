package com.obletor.callertracker.ui.disposition

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Turns a one-tap follow-up slot into an epoch-millis time. Pure function of (option, now, zone).
 */
object FollowupQuickPick {

    enum class Option {
        /** Next hour, rounded up to a 5-minute boundary. */
        IN_ONE_HOUR,

        /** Tomorrow at 10am. */
        TOMORROW_MORNING,

        /** Two days out, rounded up to a 5-minute boundary. */
        IN_TWO_DAYS,

        /** Seven days out, rounded up to a 5-minute boundary. */
        NEXT_WEEK,

        /** "Pick a time" — no fixed time. */
        CUSTOM,
    }

    /** The options in display order. */
    val ORDERED: List<Option> = listOf(
        Option.IN_ONE_HOUR,
        Option.TOMORROW_MORNING,
        Option.IN_TWO_DAYS,
        Option.NEXT_WEEK,
        Option.CUSTOM,
    )

    /** The hour of the tomorrow-morning slot. */
    const val MORNING_HOUR = 10

    /** The grain the fixed slots round up to. */
    const val ROUNDING_MINUTES = 5

    /**
     * Where a fixed slot points, or `null` for [Option.CUSTOM].
     *
     * Day arithmetic is calendar arithmetic in [zone], not a fixed multiple of 24 hours, so a
     * daylight-saving change does not shift the result by an hour.
     */
    @JvmStatic
    @JvmOverloads
    fun timeFor(option: Option, nowEpochMillis: Long, zone: ZoneId = ZoneId.systemDefault()): Long? {
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowEpochMillis), zone)
        return when (option) {
            // Example: now 14:07:30 plus one hour is 15:07:30, which rounds to 15:10.
            Option.IN_ONE_HOUR -> roundUp(now.plusHours(1)).toEpochMilli()

            // Not rounded, and it ignores the current time of day: any time today gives 10:00 the
            // next calendar day.
            Option.TOMORROW_MORNING ->
                now.plusDays(1)
                    .withHour(MORNING_HOUR)
                    .withMinute(0)
                    .withSecond(0)
                    .withNano(0)
                    .toInstant()
                    .toEpochMilli()

            Option.IN_TWO_DAYS -> roundUp(now.plusDays(2)).toEpochMilli()

            Option.NEXT_WEEK -> roundUp(now.plusDays(7)).toEpochMilli()

            Option.CUSTOM -> null
        }
    }

    /**
     * Round up to the next 5-minute boundary, dropping seconds and nanos first.
     */
    private fun roundUp(value: ZonedDateTime): Instant {
        val zeroed = value.withSecond(0).withNano(0)
        // A time already on a 5-minute mark keeps its minute after the seconds are dropped, so
        // 15:10:45 becomes 15:10, slightly earlier than the input.
        val remainder = zeroed.minute % ROUNDING_MINUTES
        // Adding minutes may cross an hour or a day: 23:58 becomes 00:00 the next day.
        val rounded = if (remainder == 0) zeroed else zeroed.plusMinutes((ROUNDING_MINUTES - remainder).toLong())
        return rounded.toInstant()
    }

    /**
     * True if [dueAtEpochMillis] is at least [MIN_LEAD_MILLIS] after [nowEpochMillis].
     */
    @JvmStatic
    fun isUsable(dueAtEpochMillis: Long, nowEpochMillis: Long): Boolean =
        dueAtEpochMillis >= nowEpochMillis + MIN_LEAD_MILLIS

    /**
     * Inclusive bound, so a time exactly one minute ahead is usable.
     */
    const val MIN_LEAD_MILLIS = 60_000L
}
