package com.obletor.callertracker.ui.disposition

import android.content.Context
import android.text.format.DateFormat

import com.obletor.callertracker.R
import com.obletor.callertracker.data.calendar.WorkingCalendar

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Renders a follow-up's due time for a human, relative to *now*.
 *
 * This is a pure function of (due, now, zone) apart from the context's resources.
 */
object FollowupWhen {

    /**
     * Like [describe] but with a bare time for today and a short weekday for the days after
     * tomorrow within the week.
     */
    @JvmStatic
    @JvmOverloads
    fun compact(
        context: Context,
        dueAtEpochMillis: Long,
        nowEpochMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val due = ZonedDateTime.ofInstant(Instant.ofEpochMilli(dueAtEpochMillis), zone)
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowEpochMillis), zone)
        // Follows the user's 12/24-hour setting.
        val timeText = DateFormat.getTimeFormat(context)
            .apply { timeZone = TimeZone.getTimeZone(zone) }
            .format(Date(dueAtEpochMillis))

        // Compares calendar dates in zone, not elapsed hours: 23:50 to 00:10 the next day is
        // offset 1. A due time in the past gives a negative offset and falls to the dated form.
        val dayOffset = due.toLocalDate().toEpochDay() - now.toLocalDate().toEpochDay()

        return when {
            // Unlike describe, today has no wording around it, only the time.
            dayOffset == 0L -> timeText
            dayOffset == 1L -> context.getString(R.string.disp_when_tomorrow, timeText)
            else -> {
                // Days two to six get only a short weekday. A week or more out, or in the past,
                // adds the date, because offset 7 would show the same weekday as today.
                val skeleton = if (dayOffset in 2L..6L) "EEE" else "EEE d MMM"
                // The skeleton is turned into a pattern for the primary locale, so field order and
                // separators follow that locale.
                val pattern = DateFormat.getBestDateTimePattern(
                    context.resources.configuration.locales[0],
                    skeleton,
                )
                val day = DateFormat.format(pattern, GregorianCalendar.from(due)).toString()
                context.getString(R.string.disp_when_dated, day, timeText)
            }
        }
    }

    /**
     * Tells an agent the time they set was moved, and why.
     *
     * A `null` reason uses the outside-hours wording.
     */
    @JvmStatic
    @JvmOverloads
    fun describeMoved(
        context: Context,
        dueAtEpochMillis: Long,
        reason: WorkingCalendar.Roll?,
        nowEpochMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = context.getString(
        R.string.disp_followup_moved,
        describe(context, dueAtEpochMillis, nowEpochMillis, zone),
        rollReason(context, reason),
    )

    /** Why a time rolled, as a localized clause. Exhaustive on purpose. */
    @JvmStatic
    fun rollReason(context: Context, reason: WorkingCalendar.Roll?): String = when (reason) {
        WorkingCalendar.Roll.WEEKLY_OFF -> context.getString(R.string.disp_roll_weekly_off)
        WorkingCalendar.Roll.HOLIDAY -> context.getString(R.string.disp_roll_holiday)
        WorkingCalendar.Roll.BEFORE_SHIFT -> context.getString(R.string.disp_roll_before_shift)
        WorkingCalendar.Roll.AFTER_SHIFT -> context.getString(R.string.disp_roll_after_shift)
        // A null reason is handled explicitly so describeMoved can pass one. With no else branch,
        // a new Roll constant stops this from compiling until it gets wording.
        null -> context.getString(R.string.disp_roll_outside_hours)
    }

    /**
     * Label a quick-pick slot by the time it will actually save.
     *
     * If the [slot] was rolled to another time, the label also names the reason.
     */
    @JvmStatic
    @JvmOverloads
    fun quickPickLabel(
        context: Context,
        seedLabel: String,
        slot: WorkingCalendar.Slot,
        nowEpochMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // Labels use the compact form, matching the other quick-pick text.
        val landed = compact(context, slot.epochMillis, nowEpochMillis, zone)
        // A rolled slot may carry a null reason, which gets the outside-hours wording.
        return if (slot.rolled) {
            context.getString(R.string.disp_quick_pick_rolled, seedLabel, landed, rollReason(context, slot.reason))
        } else {
            context.getString(R.string.disp_quick_pick_landed, seedLabel, landed)
        }
    }

    /** Render [dueAtEpochMillis] as today, tomorrow, a weekday within the week, or a dated time. */
    @JvmStatic
    @JvmOverloads
    fun describe(
        context: Context,
        dueAtEpochMillis: Long,
        nowEpochMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val due = ZonedDateTime.ofInstant(Instant.ofEpochMilli(dueAtEpochMillis), zone)
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowEpochMillis), zone)

        val timeText = DateFormat.getTimeFormat(context)
            .apply { timeZone = TimeZone.getTimeZone(zone) }
            .format(Date(dueAtEpochMillis))

        // Same calendar-date offset as compact: 23:50 to 00:10 the next day is "tomorrow", and
        // past times fall to the dated form.
        val dayOffset = due.toLocalDate().toEpochDay() - now.toLocalDate().toEpochDay()

        return when {
            dayOffset == 0L -> context.getString(R.string.disp_when_today, timeText)
            dayOffset == 1L -> context.getString(R.string.disp_when_tomorrow, timeText)
            else -> {
                // Within the next week → full weekday; otherwise → explicit date.
                val skeleton = if (dayOffset in 2L..6L) {
                    "EEEE"
                } else {
                    "EEE d MMM"
                }
                val pattern = DateFormat.getBestDateTimePattern(
                    context.resources.configuration.locales[0],
                    skeleton,
                )
                val day = DateFormat.format(pattern, GregorianCalendar.from(due)).toString()
                context.getString(R.string.disp_when_dated, day, timeText)
            }
        }
    }
}
