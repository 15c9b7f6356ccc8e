package com.obletor.callertracker.ui.disposition

import com.obletor.callertracker.data.calendar.WorkingCalendar
import com.obletor.callertracker.data.remote.QuickPickDto
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Pure, Android-free maths for the save sheet's "Follow up" quick picks, so the rules every
 * pick follows can be unit-tested without a display. Every landing time is passed through
 * `WorkingCalendar.rollForward`.
 */
object QuickPickPlanner {

    /** A callback's quick-pick row. Defaults to the built-in presets; a pack replaces them. */
    sealed class Seed {
        val isCustom: Boolean get() = this is Custom

        /** Resolved against the calendar and the clock on every re-plan. */
        data class Preset(val option: FollowupQuickPick.Option) : Seed()

        /**
         * An offset-in-minutes pick. The offset stays the source of truth; the roll-over to a
         * working slot happens at plan time.
         */
        data class Pack(val label: String, val offsetMin: Int) : Seed()

        /** Opens the picker; never resolved to a time. */
        data object Custom : Seed()
    }

    /**
     * The slot is null for Custom, and whenever timeFor or rollForward yields null.
     */
    data class Plan(val seed: Seed, val slot: WorkingCalendar.Slot?) {
        val isCustom: Boolean get() = seed.isCustom
    }

    /**
     * The pick row for a callback. A pack with at least one usable pick replaces the
     * built-in row and always ends with Custom. With no usable picks (no pack, or a
     * malformed one) the built-in row is the fallback.
     */
    fun seeds(packPicks: List<QuickPickDto>?): List<Seed> {
        // A null pack and a pack with only unusable picks both fall back to the built-in row.
        val usable = packPicks.orEmpty().filter { it.isUsable }
        return if (usable.isEmpty()) {
            // The CUSTOM option becomes Seed.Custom, so it is never resolved to a time.
            FollowupQuickPick.ORDERED.map {
                if (it == FollowupQuickPick.Option.CUSTOM) Seed.Custom else Seed.Preset(it)
            }
        } else {
            usable.map {
                // A missing or whitespace-only label falls back to defaultLabel.
                Seed.Pack(
                    label = it.label?.trim()?.ifEmpty { null } ?: defaultLabel(it.offsetMin!!),
                    offsetMin = it.offsetMin!!
                )
            } + Seed.Custom
        }
    }

    /**
     * The resolved plan for every pick in the row. [nowEpochMillis] and [zone] are passed
     * in (not read here) so boundary cases are testable with a frozen clock.
     */
    fun plan(
        seeds: List<Seed>,
        calendar: WorkingCalendar,
        nowEpochMillis: Long,
        zone: ZoneId
    ): List<Plan> = seeds.map { seed -> Plan(seed, slotFor(seed, calendar, nowEpochMillis, zone)) }

    fun slotFor(seed: Seed, calendar: WorkingCalendar, nowEpochMillis: Long, zone: ZoneId): WorkingCalendar.Slot? =
        when (seed) {
            is Seed.Preset ->
                slotForPreset(seed.option, calendar, nowEpochMillis, zone)
            is Seed.Pack -> slotForOffset(calendar, nowEpochMillis, seed.offsetMin, zone)
            Seed.Custom -> null
        }

    fun slotForPreset(
        option: FollowupQuickPick.Option,
        calendar: WorkingCalendar,
        nowEpochMillis: Long,
        zone: ZoneId
    ): WorkingCalendar.Slot? =
        FollowupQuickPick.timeFor(option, nowEpochMillis, zone)
            ?.let { calendar.rollForward(it) }

    /**
     * A pack pick resolved to `now + offsetMin` (negative offsets count as 0), truncated to
     * the minute and rounded up to the next multiple of five minutes.
     */
    fun slotForOffset(
        calendar: WorkingCalendar,
        nowEpochMillis: Long,
        offsetMin: Int,
        zone: ZoneId
    ): WorkingCalendar.Slot? {
        // Example: now 10:02:30 plus 30 min gives 10:32:30. Rounding gives 10:35, which is then
        // rolled to a working slot.
        val target = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowEpochMillis), zone)
            .plusMinutes(offsetMin.coerceAtLeast(0).toLong())
        return calendar.rollForward(roundUp(target).toInstant().toEpochMilli())
    }

    /** Resolves a picker-custom instant through the same calendar roll. */
    fun rollAbsolute(calendar: WorkingCalendar, epochMillis: Long): WorkingCalendar.Slot? =
        calendar.rollForward(epochMillis)

    /** Index of the Custom pick, or -1 when there is none. */
    fun customIndex(plans: List<Plan>): Int = plans.indexOfFirst { it.isCustom }

    /** The label a pack pick is rendered as when the feed ships none. */
    internal fun defaultLabel(offsetMin: Int): String = when {
        offsetMin <= 0 -> "Now"
        // Days are checked before hours, so 2880 reads "In 2 d" rather than "In 48 h". 120 reads
        // "In 2 h" and 90 reads "In 90 min".
        offsetMin % (60 * 24) == 0 -> "In ${offsetMin / (60 * 24)} d"
        offsetMin % 60 == 0 -> "In ${offsetMin / 60} h"
        else -> "In $offsetMin min"
    }

    private fun roundUp(value: ZonedDateTime): ZonedDateTime {
        // Seconds are dropped before rounding, so 10:35:40 stays 10:35, up to 59 s before the
        // target.
        val truncated = value.withSecond(0).withNano(0)
        val remainder = truncated.minute % 5
        // Example: 10:32 has remainder 2, so it moves 3 minutes to 10:35.
        return if (remainder == 0) truncated else truncated.plusMinutes((5 - remainder).toLong())
    }
}
