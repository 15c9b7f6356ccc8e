package com.obletor.callertracker.util

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlin.jvm.JvmStatic

/**
 * Time / timezone helpers.
 *
 * Wire timestamps are ISO-8601 strings WITH an explicit offset.
 */
object TimeFmt {

    /**
     * On parse this also accepts fractional seconds, even though toIso8601 never writes them.
     */
    private val WIRE: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    /** Convert an epoch-millis instant to an ISO-8601 string with offset (sub-second part dropped). */
    @JvmStatic
    @JvmOverloads
    fun toIso8601(epochMillis: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zone)
            .withNano(0)
            .format(WIRE)

    /**
     * Parse an ISO-8601 string with offset to epoch millis.
     * Returns null if blank or unparseable.
     */
    @JvmStatic
    fun parseIso8601OrNull(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        return try {
            // A string without an offset fails here and yields null, not a local-time guess.
            OffsetDateTime.parse(value, WIRE).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }

    /** Human-friendly local time in the form "dd MMM, HH:mm". */
    @JvmStatic
    fun humanShort(epochMillis: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zone)
            .format(DateTimeFormatter.ofPattern("dd MMM, HH:mm"))

    /** Seconds→"m:ss" duration string; negative input counts as 0. */
    @JvmStatic
    fun duration(seconds: Int): String {
        // Clamped so a negative value never gives output like "-1:-5".
        val s = if (seconds < 0) 0 else seconds
        // Minutes are not capped at 60: 125 gives "2:05", and 3700 gives "61:40".
        return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }
}
