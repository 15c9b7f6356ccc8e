/*
 * Reads per-user settings stored as raw strings through SyncCursor.getRaw and turns them into
 * typed values with fallbacks. Each read is wrapped in runCatching, so a failed read is treated
 * like a missing value. The talk and daily targets are parsed as integers. The figures are decoded
 * as JSON. dayWindow parses the two shift times with parseWallClock and passes them to windowFor,
 * which picks either a shift window or the local calendar day.
 */
package com.obletor.callertracker.ui.today

import android.content.Context
import android.util.Log
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.MyFiguresDto
import com.obletor.callertracker.data.sync.SyncCursor
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

object TodayConfig {

    private const val TAG = "TodayConfig"

    const val KEY_TALK_TARGET_MIN = "talk_target_min"
    const val KEY_ERP_FIGURES = "erp_figures"
    const val KEY_SHIFT_START = "shift_start"
    const val KEY_SHIFT_END = "shift_end"
    const val KEY_DAILY_TARGET = "daily_target"

    suspend fun talkTargetMin(context: Context): Int {
        val raw = runCatching { SyncCursor.getRaw(context, KEY_TALK_TARGET_MIN) }.getOrNull()
        val parsed = raw?.trim()?.toIntOrNull()
        // A missing, non-numeric, zero or negative value falls back to 300; for example " 45 "
        // becomes 45 and "0" becomes 300.
        return if (parsed != null && parsed > 0) parsed else 300
    }

    suspend fun erpFigures(context: Context): MyFiguresDto? {
        // A missing key or failed read returns null here, and malformed JSON also yields null
        // through the second runCatching.
        val raw = runCatching { SyncCursor.getRaw(context, KEY_ERP_FIGURES) }.getOrNull() ?: return null
        return runCatching {
            ApiClientV2.moshi.adapter(MyFiguresDto::class.java).fromJson(raw)
        }.getOrNull()
    }

    suspend fun dailyTarget(context: Context): Int {
        val raw = runCatching { SyncCursor.getRaw(context, KEY_DAILY_TARGET) }.getOrNull()
        val parsed = raw?.trim()?.toIntOrNull()
        // Unlike talkTargetMin, invalid or non-positive values fall back to 0 rather than a
        // positive default.
        return if (parsed != null && parsed > 0) parsed else 0
    }

    data class DayWindow(
        val startMillis: Long,
        val endMillis: Long,
        val fromShift: Boolean,
    ) {
        /**
         * Start is inclusive and end is exclusive, so an instant on a shared boundary belongs only
         * to the later window.
         */
        fun contains(epochMillis: Long): Boolean = epochMillis >= startMillis && epochMillis < endMillis
    }

    suspend fun dayWindow(context: Context, nowMillis: Long): DayWindow {
        // If the system zone cannot be read, UTC is used instead.
        val zone = runCatching { ZoneId.systemDefault() }.getOrElse { ZoneId.of("UTC") }
        val start = runCatching { SyncCursor.getRaw(context, KEY_SHIFT_START) }.getOrNull()
        val end = runCatching { SyncCursor.getRaw(context, KEY_SHIFT_END) }.getOrNull()
        val startTime = parseWallClock(start)
        val endTime = parseWallClock(end)
        // Warnings are logged only when text was present but unparsable; absent settings silently
        // fall back to the calendar day.
        if (!start.isNullOrBlank() && startTime == null) Log.w(TAG, "bad shift_start: $start")
        if (!end.isNullOrBlank() && endTime == null) Log.w(TAG, "bad shift_end: $end")
        return windowFor(startTime, endTime, nowMillis, zone)
    }

    fun windowFor(start: LocalTime?, end: LocalTime?, nowMillis: Long, zone: ZoneId): DayWindow {
        // A missing bound, or a failure inside shiftWindow, both fall back to the local calendar
        // day.
        if (start == null || end == null) return calendarDay(nowMillis, zone)
        return shiftWindow(start, end, nowMillis, zone) ?: calendarDay(nowMillis, zone)
    }

    fun calendarDay(nowMillis: Long, zone: ZoneId): DayWindow {
        // Bounds come from the zone's start of day, so a daylight-saving change day spans 23 or 25
        // hours.
        val date = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        return DayWindow(
            startMillis = date.atStartOfDay(zone).toInstant().toEpochMilli(),
            endMillis = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
            fromShift = false,
        )
    }

    // A shift whose end is not after its start runs past midnight, so yesterday's shift may still be open.
    private fun shiftWindow(
        start: LocalTime,
        end: LocalTime,
        nowMillis: Long,
        zone: ZoneId,
    ): DayWindow? = runCatching {
        // For 22:00 to 06:00, a window starting on the 5th ends at 06:00 on the 6th.
        fun endDate(s: LocalDate) = if (end.isAfter(start)) s else s.plusDays(1)
        fun windowStartingOn(s: LocalDate) = DayWindow(
            startMillis = s.atTime(start).atZone(zone).toInstant().toEpochMilli(),
            endMillis = endDate(s).atTime(end).atZone(zone).toInstant().toEpochMilli(),
            fromShift = true,
        )
        val anchor = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        // For a 22:00 to 06:00 shift at 03:00 on the 6th, the window starting on the 5th contains
        // now and is chosen. At 12:00 neither contains now, so today's window, not yet begun, is
        // returned.
        listOf(windowStartingOn(anchor.minusDays(1)), windowStartingOn(anchor))
            .firstOrNull { it.contains(nowMillis) } ?: windowStartingOn(anchor)
    }.onFailure { t ->
        Log.w(TAG, "shift window failed: ${t.javaClass.simpleName}: ${t.message}")
    }.getOrNull()

    /**
     * Formats are tried in order, and the first successful parse wins; "H:mm" accepts a
     * single-digit hour such as "9:30".
     */
    private val WALL_CLOCK_FORMATS: List<DateTimeFormatter> = listOf(
        DateTimeFormatter.ofPattern("HH:mm"),
        DateTimeFormatter.ISO_LOCAL_TIME,
        DateTimeFormatter.ofPattern("H:mm"),
    )

    /**
     * Returns null for null, blank or unmatched text.
     */
    fun parseWallClock(raw: String?): LocalTime? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        for (fmt in WALL_CLOCK_FORMATS) {
            try {
                return LocalTime.parse(text, fmt)
            } catch (_: DateTimeParseException) {
            }
        }
        return null
    }
}
