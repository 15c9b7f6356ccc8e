package com.obletor.callertracker.ui.leadcontext

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import com.obletor.callertracker.R
import com.obletor.callertracker.ui.terminology.Words
import java.util.Calendar
import java.util.Date
import kotlin.math.abs
import kotlin.math.floor

/**
 * Caller-facing text helpers for the Lead Context screen: turns raw values (dates, statuses,
 * field keys and field values) into readable labels, using string resources where possible.
 */
object ContextText {

    private val CAMEL_BOUNDARY = Regex("([a-z0-9])([A-Z])")
    private val RUN_OF_SPACES = Regex("\\s+")
    private val CAPITALISED_WORD = Regex("[A-Z][a-z]+")

    /** Upper bound on the day distance [daysBetween] reports. */
    private const val MAX_GROUPED_DAYS = 2

    /** The locale's separator, taken from the context_dot resource. */
    fun dot(context: Context): String = context.getString(R.string.context_dot)

    /** Joins non-blank clauses with the locale separator; null/blank ones are skipped. */
    fun joinClauses(context: Context, vararg parts: String?): String {
        // Reads the resource once rather than once per part.
        val separator = dot(context)
        return parts.asSequence()
            .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
            .joinToString(separator)
    }

    /** "Mon 4 May, 15:00" — day in a fixed pattern, time in the device's own format. */
    fun dayAndTime(context: Context, epochMillis: Long): String {
        val day = DateFormat.format("EEE d MMM", epochMillis).toString()
        val time = DateFormat.getTimeFormat(context).format(Date(epochMillis))
        return "$day, $time"
    }

    /** "4 May 2026, 09:12" — locale-correct medium date + time. */
    fun fullDateTime(context: Context, epochMillis: Long): String {
        val date = DateFormat.getMediumDateFormat(context).format(Date(epochMillis))
        val time = DateFormat.getTimeFormat(context).format(Date(epochMillis))
        return "$date, $time"
    }

    fun timeOfDay(context: Context, epochMillis: Long): String =
        DateFormat.getTimeFormat(context).format(Date(epochMillis))

    /**
     * Section label for date grouping: the "today" label for the current day, "Yesterday" for
     * the previous day, otherwise a locale medium date. Day distance is *calendar* distance
     * ("Yesterday" covers yesterday, not "24h ago").
     */
    fun dateGroupLabel(context: Context, epochMillis: Long, now: Long = System.currentTimeMillis()): String {
        return when (daysBetween(epochMillis, now)) {
            0 -> context.getString(R.string.context_date_today)
            1 -> context.getString(R.string.context_date_yesterday)
            else -> DateFormat.getMediumDateFormat(context).format(Date(epochMillis))
        }
    }

    /** Stable grouping key — collisions across years are avoided by including the year. */
    fun dayKey(epochMillis: Long): Long =
        Calendar.getInstance().run {
            // DAY_OF_YEAR never exceeds 366, so year*1000 keeps keys from different years apart.
            // Day 124 of year Y → Y*1000+124. This uses the default time zone.
            timeInMillis = epochMillis
            get(Calendar.YEAR) * 1000L + get(Calendar.DAY_OF_YEAR)
        }

    /**
     * Midnight in the device's default time zone, so day boundaries follow the local clock.
     */
    private fun startOfDay(epochMillis: Long): Long = Calendar.getInstance().run {
        timeInMillis = epochMillis
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        timeInMillis
    }

    /**
     * Calendar days from [epochMillis]'s day to [now]'s day, capped at [MAX_GROUPED_DAYS];
     * 0 for today *and* future dates.
     */
    private fun daysBetween(epochMillis: Long, now: Long): Int {
        val from = startOfDay(epochMillis)
        val to = startOfDay(now)
        if (from >= to) return 0 // same day or future (clock skew) → Today
        val cal = Calendar.getInstance().apply { timeInMillis = from }
        var days = 0
        // Steps with Calendar.add instead of dividing the millisecond gap by 24h, so a day with a
        // daylight-saving shift still counts as one. The loop stops at the cap: a date 5 days back
        // returns 2, which dateGroupLabel shows as a medium date.
        while (cal.timeInMillis < to && days < MAX_GROUPED_DAYS) {
            cal.add(Calendar.DAY_OF_YEAR, 1)
            days++
        }
        return days
    }

    /** Abbreviated relative time — "13 min. ago", "2 weeks ago". */
    fun relative(epochMillis: Long, now: Long = System.currentTimeMillis()): CharSequence =
        DateUtils.getRelativeTimeSpanString(
            epochMillis, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE,
        )

    /**
     * Ordinal: 1 → "1st", 22 → "22nd", 11 → "11th". English-specific suffix wrapped in
     * a resource so other languages can reorder or re-word ("الأسبوع 3").
     */
    fun ordinal(context: Context, value: Int): String {
        // Zero and negative values print as "1st".
        val n = value.coerceAtLeast(1)
        val suffix = when {
            // This must come before the last-digit checks: 11 → "11th", 112 → "112th", not "11st"
            // or "112nd".
            n % 100 in 11..13 -> R.string.context_ordinal_th
            n % 10 == 1 -> R.string.context_ordinal_st
            n % 10 == 2 -> R.string.context_ordinal_nd
            n % 10 == 3 -> R.string.context_ordinal_rd
            else -> R.string.context_ordinal_th
        }
        // The resource receives n as a format argument, so each translation decides where the
        // number goes.
        return context.getString(suffix, n)
    }

    /**
     * Caller-facing label for a backend lead status: known wire values map to string resources
     * (follow-up through the live terminology), unknown values are returned trimmed as-is.
     */
    fun leadStatus(context: Context, status: String?): String? =
        status?.trim()?.takeIf(String::isNotEmpty)?.let { raw ->
            when (raw) {
                "new" -> context.getString(R.string.context_status_new)
                "assigned" -> context.getString(R.string.context_status_assigned)
                "in_progress" -> context.getString(R.string.context_status_in_progress)
                "followup" -> Words.phrase(
                    context, R.string.context_status_followup, R.string.t_context_status_followup,
                    Words.cap("follow_up"),
                )
                "converted" -> context.getString(R.string.context_status_converted)
                "not_interested" -> context.getString(R.string.context_status_not_interested)
                "wrong_number" -> context.getString(R.string.context_status_wrong_number)
                "dnc" -> context.getString(R.string.context_status_dnc)
                "closed" -> context.getString(R.string.context_status_closed)
                else -> raw
            }
        }

    /**
     * "human_resources" → "Human resources": snake/kebab/camelCase → space-separated words,
     * first character upper-cased, later title-case words ("Follow") lowercased while other
     * shapes such as acronyms ("CRM") are kept.
     */
    fun humanizeKey(key: String): String {
        // Separators are replaced before camel splitting: "leadSource_id" → "lead Source id" →
        // "Lead source id". "humanResourcesCRM" → "Human resources CRM". Single capitals such as
        // "A" do not match and stay upper-case.
        val words = key.replace('_', ' ').replace('-', ' ')
            .replace(CAMEL_BOUNDARY, "$1 $2")
            .trim()
            .split(RUN_OF_SPACES)
            .filter(String::isNotEmpty)
        // A key made only of separators, such as "__", is returned unchanged.
        if (words.isEmpty()) return key
        val sentence = words.mapIndexed { index, w ->
            if (index != 0 && w.matches(CAPITALISED_WORD)) w.lowercase() else w
        }.joinToString(" ")
        // Only the first character changes, so "crm" → "Crm".
        return sentence.replaceFirstChar { it.uppercaseChar() }
    }

    /**
     * A field value a caller can read: booleans use the true/false resources, whole doubles drop
     * a needless ".0" ("3" not "3.0"), strings trim, lists/maps join their readable items
     * (recursively). Null, blank, and nothing-readable values return null.
     */
    fun fieldValue(context: Context, value: Any?): String? = when (value) {
        null -> null
        is Boolean -> context.getString(
            if (value) R.string.context_field_true else R.string.context_field_false,
        )
        is Double -> if (value == floor(value) && abs(value) < 1e15) {
            value.toLong().toString()
        } else {
            value.toString()
        }
        is Float -> fieldValue(context, value.toDouble())
        is Number -> value.toString()
        is String -> value.trim().takeIf(String::isNotEmpty)
        is List<*> -> value.mapNotNull { fieldValue(context, it) }.joinToString(", ")
            .takeIf(String::isNotEmpty)
        is Map<*, *> -> value.entries
            .mapNotNull { (k, v) ->
                fieldValue(context, v)?.let { "${humanizeKey(k.toString())}: $it" }
            }
            .joinToString(", ")
            .takeIf(String::isNotEmpty)
        else -> value.toString().trim().takeIf(String::isNotEmpty)
    }
}
