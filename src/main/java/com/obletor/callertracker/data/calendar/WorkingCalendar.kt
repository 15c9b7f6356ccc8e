package com.obletor.callertracker.data.calendar

import com.obletor.callertracker.data.local.CalendarEntity
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * WorkingCalendar — pure-JVM model of "is this a working instant?" and, if
 * not, of when a requested instant should roll forward to.
 *
 * Design notes:
 *   - Pure JVM: `java.time` only.
 *   - [ALWAYS_OPEN] treats every instant as working (no roll-forward).
 *   - All instants are computed in [zone]; the persisted [CalendarEntity]
 *     holds local wall-clock times ("10:00", "20:00"), an IANA zone
 *     ("Asia/Kolkata") and the weekly-off days and holidays as JSON arrays.
 */
class WorkingCalendar(
    val zone: ZoneId,
    val shiftStart: LocalTime,
    val shiftEnd: LocalTime,
    val weeklyOff: Set<DayOfWeek>,
    val holidays: Set<LocalDate>,
) {

    /** Why a roll-forward moved a requested instant later in time. */
    enum class Roll { WEEKLY_OFF, HOLIDAY, BEFORE_SHIFT, AFTER_SHIFT }

    /** A working slot plus an explanation of anything that moved it. */
    data class Slot(
        /** Instant in epoch milliseconds. */
        val epochMillis: Long,
        /** True if the requested time had to move forward to land on a working instant. */
        val rolled: Boolean,
        /** Why [epochMillis] differs from the requested time, or null if unchanged. */
        val reason: Roll?,
    ) {
        fun toZoned(zone: ZoneId): ZonedDateTime =
            ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(epochMillis), zone)
    }

    /**
     * The shift is `[shiftStart, shiftEnd)` in [zone].
     *
     * The spirit is "do not call before shiftStart or at/after shiftEnd" —
     * a call AT shiftEnd.000 is outside the shift.
     */
    val hasDaytimeShift: Boolean
        get() = shiftEnd.isAfter(shiftStart)

    /** True unless [date] falls on a weekly-off day or a holiday. */
    fun isWorkingDay(date: LocalDate): Boolean =
        date.dayOfWeek !in weeklyOff && date !in holidays

    /** True if the wall-clock instant in [dt] (rendered in [zone]) sits inside shift on a working day. */
    fun isWithinShift(dt: ZonedDateTime): Boolean {
        // Date and time are read in the calendar's zone, not the caller's, so the answer follows
        // the calendar's wall clock.
        val local = dt.withZoneSameInstant(zone)
        val date = local.toLocalDate()
        if (!isWorkingDay(date)) return false
        // hasDaytimeShift is false whenever shiftEnd is not after shiftStart, so equal times and
        // an overnight range such as 20:00–06:00 both leave every time of a working day open.
        if (!hasDaytimeShift) return true  // no daytime shift configured → treat full day as open
        val time = local.toLocalTime()
        // Half-open range: with a 10:00–20:00 shift, 09:59:59 and 20:00:00 are outside and
        // 10:00:00 is inside.
        return !time.isBefore(shiftStart) && time.isBefore(shiftEnd)
    }

    /** Convenience: epoch-ms overload. */
    fun isWithinShift(epochMillis: Long): Boolean =
        isWithinShift(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(epochMillis), zone))

    /**
     * Returns the first working slot ≥ ([fromEpochMillis] + [offsetMin] minutes).
     *
     * Walks forward step by step. The very first day uses the requested
     * time-of-day clipped to shift; subsequent days snap to [shiftStart];
     * once the walker lands on a working day inside shift it terminates.
     * Bounded to 400 steps so a misconfigured calendar (e.g. every day a
     * holiday) can never spin forever.
     */
    fun nextWorkingSlot(fromEpochMillis: Long, offsetMin: Int): Slot {
        val requested = ZonedDateTime
            .ofInstant(java.time.Instant.ofEpochMilli(fromEpochMillis), zone)
            .plusMinutes(offsetMin.coerceAtLeast(0).toLong())
        // The offset belongs to the request, so applying it never by itself marks the slot as
        // rolled.
        return rollForwardInternal(requested, requested.toInstant().toEpochMilli())
    }

    /** Roll a raw instant forward with no offset. Returns the same instant if it's already working. */
    fun rollForward(epochMillis: Long): Slot {
        val requested = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(epochMillis), zone)
        return rollForwardInternal(requested, epochMillis)
    }

    private fun rollForwardInternal(start: ZonedDateTime, requestedMillis: Long): Slot {
        var cursor = start
        var lastReason: Roll? = null

        // Each step either snaps to shiftStart on the same date or moves to the next date, and a
        // working date reached that way is already in shift, so about 400 consecutive non-working
        // days can be skipped.
        repeat(MAX_STEPS) {
            val date = cursor.toLocalDate()
            val time = cursor.toLocalTime()

            // 1. Date is a non-working day → jump to next day's shift start.
            val nonWorking = when {
                date.dayOfWeek in weeklyOff -> Roll.WEEKLY_OFF
                date in holidays  -> Roll.HOLIDAY
                else              -> null
            }
            if (nonWorking != null) {
                // Only the first cause is kept. With a 10:00–20:00 shift and Saturday off, a
                // Friday 21:00 request ends on Sunday 10:00 with reason AFTER_SHIFT, not
                // WEEKLY_OFF.
                if (lastReason == null) lastReason = nonWorking
                // Without a daytime shift the next day opens at midnight, so the whole day counts
                // as working.
                cursor = date.plusDays(1).atTime(shiftStartOrMidnight()).atZone(zone)
                return@repeat
            }

            // 2. Same-day time-of-day check.
            if (hasDaytimeShift) {
                if (time.isBefore(shiftStart)) {
                    if (lastReason == null) lastReason = Roll.BEFORE_SHIFT
                    cursor = date.atTime(shiftStart).atZone(zone)
                    return@repeat
                }
                if (!time.isBefore(shiftEnd)) {
                    if (lastReason == null) lastReason = Roll.AFTER_SHIFT
                    cursor = date.plusDays(1).atTime(shiftStart).atZone(zone)
                    return@repeat
                }
            }

            // 3. Working day inside shift → this is the slot.
            val newMillis = cursor.toInstant().toEpochMilli()
            // An in-shift request returns itself with rolled false and reason null.
            return Slot(newMillis, rolled = newMillis != requestedMillis, reason = if (newMillis == requestedMillis) null else lastReason)
        }

        // Bounded walker hit its budget — return the last known cursor.
        val newMillis = cursor.toInstant().toEpochMilli()
        // After MAX_STEPS the cursor is returned as is, so it may still sit on a non-working day
        // or outside shift; this slot need not pass isWithinShift.
        return Slot(newMillis, rolled = newMillis != requestedMillis, reason = lastReason)
    }

    private fun shiftStartOrMidnight(): LocalTime =
        if (hasDaytimeShift) shiftStart else LocalTime.MIDNIGHT

    companion object {
        const val DEFAULT_TZ = "Asia/Kolkata"

        /** Bounded walker so a weird calendar cannot loop forever. */
        private const val MAX_STEPS = 400

        /**
         * A calendar that allows every instant.
         * Roll-forward is a no-op; [isWithinShift] is always true.
         *
         * Represented as a non-null object whose `shiftStart == shiftEnd`, so
         * [hasDaytimeShift] short-circuits the time-of-day checks and the
         * weekly-off / holiday sets stay empty, which means the walker is a
         * no-op.
         */
        val ALWAYS_OPEN: WorkingCalendar = WorkingCalendar(
            zone = ZoneId.of(DEFAULT_TZ),
            shiftStart = LocalTime.MIDNIGHT,
            shiftEnd = LocalTime.MIDNIGHT,
            weeklyOff = emptySet(),
            holidays = emptySet(),
        )

        /** Build from a persisted row; tolerant of missing/garbled JSON. */
        fun fromEntity(entity: CalendarEntity?): WorkingCalendar? {
            // A missing row yields null rather than ALWAYS_OPEN; the caller picks the fallback.
            if (entity == null) return null
            return build(
                tz = entity.tz,
                shiftStart = entity.shiftStart,
                shiftEnd = entity.shiftEnd,
                weeklyOff = parseIntArray(entity.weeklyOffJson),
                holidays = parseStringArray(entity.holidaysJson),
            )
        }

        /** Builds a calendar from raw persisted values. */
        fun build(
            tz: String?,
            shiftStart: String?,
            shiftEnd: String?,
            weeklyOff: List<Int>?,
            holidays: List<String>?,
        ): WorkingCalendar {
            val zone = parseZone(tz)
            val start = parseWallClock(shiftStart)
            val end = parseWallClock(shiftEnd)
            // Both ends must parse; otherwise the calendar has no daytime shift.
            val (startTime, endTime) = if (start != null && end != null) start to end
                else LocalTime.MIDNIGHT to LocalTime.MIDNIGHT
            return WorkingCalendar(
                zone = zone,
                shiftStart = startTime,
                shiftEnd = endTime,
                weeklyOff = weeklyOff.orEmpty().mapNotNull { dayOfWeek(it) }.toSet(),
                holidays = holidays.orEmpty().mapNotNull { parseDate(it) }.toSet(),
            )
        }

        /**
         * Converts a weekly-off number (0..7, with both 0 and 7 meaning Sunday)
         * into [DayOfWeek]. Anything outside 0..7 is dropped.
         */
        fun dayOfWeek(n: Int): DayOfWeek? = when (n) {
            // Both 0 and 7 map to Sunday, so either Sunday numbering is accepted.
            0, 7 -> DayOfWeek.SUNDAY
            1 -> DayOfWeek.MONDAY
            2 -> DayOfWeek.TUESDAY
            3 -> DayOfWeek.WEDNESDAY
            4 -> DayOfWeek.THURSDAY
            5 -> DayOfWeek.FRIDAY
            6 -> DayOfWeek.SATURDAY
            else -> null
        }

        fun parseZone(tz: String?): ZoneId {
            val trimmed = tz?.trim().orEmpty()
            if (trimmed.isNotEmpty()) {
                try {
                    // Blank, unknown or malformed ids all fall back to DEFAULT_TZ; no exception
                    // reaches the caller.
                    return ZoneId.of(trimmed)
                } catch (e: Exception) {
                    // fall back to the default zone
                }
            }
            return ZoneId.of(DEFAULT_TZ)
        }

        /**
         * Tried in order: "HH:mm" for "09:30", ISO_LOCAL_TIME for forms with seconds such as
         * "09:30:15", and "H:mm" last for one-digit hours such as "9:30".
         */
        private val WALL_CLOCK_FORMATS = listOf(
            DateTimeFormatter.ofPattern("HH:mm"),
            DateTimeFormatter.ISO_LOCAL_TIME,
            DateTimeFormatter.ofPattern("H:mm"),
        )

        fun parseWallClock(raw: String?): LocalTime? {
            val trimmed = raw?.trim().orEmpty()
            if (trimmed.isEmpty()) return null
            for (fmt in WALL_CLOCK_FORMATS) {
                try {
                    return LocalTime.parse(trimmed, fmt)
                } catch (e: DateTimeParseException) {
                    // try the next format
                }
            }
            return null
        }

        fun parseDate(raw: String?): LocalDate? {
            val trimmed = raw?.trim().orEmpty()
            if (trimmed.isEmpty()) return null
            return try {
                // Only ISO yyyy-MM-dd is accepted; anything else returns null and that holiday is
                // dropped.
                LocalDate.parse(trimmed)
            } catch (e: DateTimeParseException) {
                null
            }
        }

        /**
         * Parses a JSON-encoded integer array literal (e.g. `"[0,6]"`).
         * Tolerates spaces near brackets/commas and silently ignores non-numeric tokens.
         */
        internal fun parseIntArray(json: String?): List<Int> {
            if (json == null) return emptyList()
            // Quoted numbers such as "[\"6\"]" are dropped because the quotes make toIntOrNull
            // fail; "[]" yields an empty list.
            return json.trim()
                .removePrefix("[").removeSuffix("]")
                .split(',')
                .mapNotNull { it.trim().toIntOrNull() }
        }

        /** Parses a JSON-encoded string array literal (e.g. `"[\"a\",\"b\"]"`). */
        internal fun parseStringArray(json: String?): List<String> {
            if (json == null) return emptyList()
            val body = json.trim().removePrefix("[").removeSuffix("]")
            if (body.isBlank()) return emptyList()
            // Splits on every comma and strips only surrounding quotes, so elements are expected
            // to be plain date strings without commas or escaped quotes.
            return body.split(',').map { it.trim().removeSurrounding("\"") }.filter { it.isNotEmpty() }
        }
    }
}
