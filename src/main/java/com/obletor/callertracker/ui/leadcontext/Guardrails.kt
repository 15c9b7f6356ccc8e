package com.obletor.callertracker.ui.leadcontext

import android.content.Context
import android.util.Log
import com.obletor.callertracker.R
import com.obletor.callertracker.data.LeadStatus
import com.obletor.callertracker.data.local.CampaignEntity
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.QueueEntryEntity
import com.obletor.callertracker.data.remote.CallableDto
import com.obletor.callertracker.ui.terminology.Words
import com.obletor.callertracker.util.TimeFmt
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * The mobile-side call guardrails: the lead lock, the campaign call window, the attempt cap and
 * the re-dial cooldown. The rules are a pure function of [now] plus the persisted rows (or a fresh
 * server answer), so the UI can say *why* a lead cannot be dialled even while offline.
 */
object Guardrails {

    private const val TAG = "Guardrails"

    /**
     * The outcome of checking whether a lead may be dialled right now. [allowed] gates the call;
     * otherwise [reason] names the failed guardrail, [callableAfter] is the soonest moment worth
     * retrying (`null` = unknown / not time-gated), and [message] is the server's own words when
     * the server gate supplied them.
     *
     * [holderName] names who holds the lead for a `reason == "locked"` verdict, taken from the
     * lead's `lockedBy`.
     */
    data class Verdict(
        val allowed: Boolean,
        val reason: String? = null,
        val message: String? = null,
        val callableAfter: Long? = null,
        val holderName: String? = null,
    ) {
        companion object {
            val ALLOWED = Verdict(allowed = true)
        }
    }

    /**
     * @param lead the persisted lead (owns the lock and the attempt count)
     * @param queue the persisted queue row for the lead, or null
     * @param campaign policy source; null = unknown, permit rather than block
     * @param serverCallable a fresh server answer, or null; when present it is used instead of
     *   the local checks below
     */
    fun resolve(
        now: Long,
        lead: LeadEntity?,
        queue: QueueEntryEntity?,
        campaign: CampaignEntity?,
        serverCallable: CallableDto?,
    ): Verdict {
        // A lead flagged do-not-call never dials; this is checked ahead of every other guardrail
        // and of the server gate.
        if (lead?.status == "dnc") {
            // No retry time is given, since do-not-call never clears by waiting.
            return Verdict(allowed = false, reason = "dnc")
        }

        // The server gate, when the backend answered: its verdict is the answer.
        if (serverCallable != null) {
            if (serverCallable.allowed) return Verdict.ALLOWED
            // An absent or unparseable suggestion yields null, so the block stands with no retry
            // time.
            val suggested = TimeFmt.parseIso8601OrNull(serverCallable.callableAfter)
            // A past/present suggestion means the blocker has already cleared.
            if (suggested != null && suggested <= now) return Verdict.ALLOWED
            return Verdict(
                allowed = false,
                reason = serverCallable.reason,
                message = serverCallable.message?.takeIf { it.isNotBlank() },
                callableAfter = suggested,
                holderName = lead?.lockedBy?.takeIf { it.isNotBlank() },
            )
        }

        // --- Offline path: evaluate with the persisted rows.

        if (queue != null) {
            // When a queue row exists, it alone decides. Terminal status, attempt cap, cooldown
            // and window below are not re-checked.
            if (queue.callable) return Verdict.ALLOWED
            // The queue row is frozen at its last refresh, so it can still say "wait" for a moment
            // that has since passed; outside bucket 5 a past schedule means the wait is over.
            if (queue.bucket != 5 && queue.callableAfter != null && queue.callableAfter!! <= now) {
                return Verdict.ALLOWED
            }
            // Without a callableAfter, the row's dueAt is offered as the retry moment. It may be
            // null, which leaves the retry time unknown.
            val callableAfter = queue.callableAfter ?: queue.dueAt
            return Verdict(
                allowed = false,
                reason = queue.notCallableReason,
                callableAfter = callableAfter,
                // The lock holder reads off the lead row, not the queue one.
                holderName = lead?.lockedBy?.takeIf { it.isNotBlank() },
            )
        }

        // This is reached only with no server answer and no queue row.
        val status = lead?.status
        if (status != null && status in LeadStatus.TERMINAL) {
            return Verdict(allowed = false, reason = "terminal_status")
        }

        // Without a lead or a campaign there is no policy to apply, so the lead is permitted.
        if (lead != null && campaign != null) {
            // Attempt cap first: a spent lead is "stop", which is a stronger answer than "wait".
            val maxAttempts = campaign.maxAttempts
            // A null or non-positive cap means no cap. With a cap of 3, the third recorded attempt
            // blocks further dialling.
            if (maxAttempts != null && maxAttempts > 0 && lead.attemptCount >= maxAttempts) {
                return Verdict(allowed = false, reason = "max_attempts")
            }

            val cooldownMinutes = campaign.cooldownMinutes
            val lastAttemptAt = lead.lastAttemptAt
            if (cooldownMinutes != null && cooldownMinutes > 0 && lastAttemptAt != null) {
                // The Long literal makes the product Long, so large minute counts are not
                // multiplied in Int. For example, 30 minutes is 1_800_000 ms after the last
                // attempt.
                val coolsAt = lastAttemptAt + cooldownMinutes * 60_000L
                if (coolsAt > now) {
                    return Verdict(allowed = false, reason = "cooldown", callableAfter = coolsAt)
                }
            }

            // The window is checked last, so a lead that is both cooling down and outside the
            // window reports the cooldown.
            val windowOpens = windowOpensAt(now, campaign)
            if (windowOpens != null) {
                return Verdict(
                    allowed = false,
                    reason = "outside_calling_window",
                    callableAfter = windowOpens,
                )
            }
        }

        return Verdict.ALLOWED
    }

    /**
     * When the campaign's calling window next opens, or null if "now" is already inside it.
     *
     * An absent, half-specified or unparseable window is treated as always open.
     *
     * A window whose end precedes its start wraps past midnight (e.g. 22:00-06:00) and is
     * recognised as open across that boundary. start == end is treated as open.
     */
    private fun windowOpensAt(now: Long, campaign: CampaignEntity): Long? {
        val start = parseWallClock(campaign.callWindowStart) ?: return null
        val end = parseWallClock(campaign.callWindowEnd) ?: return null
        if (start == end) return null

        val zone = zoneOf(campaign.timezone)
        // If now cannot be placed in the zone, the window is treated as open.
        val local = try {
            ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zone)
        } catch (e: DateTimeException) {
            Log.w(TAG, "cannot place now in ${campaign.timezone}: ${e.message}")
            return null
        }
        val today = local.toLocalDate()

        val open = if (end > start) {
            // The range ends one nanosecond before end, so end itself is closed: with 09:00-17:00,
            // 16:59:59 is open and 17:00 is not.
            local.toLocalTime() in start..end.minusNanos(1)
        } else {
            // Wraps past midnight: open from `start` tonight, or until `end` this morning.
            val t = local.toLocalTime()
            // With 22:00-06:00, 23:30 and 05:59 are open, while 06:00 up to 21:59 is closed.
            t >= start || t < end
        }
        if (open) return null

        // With a wrapping window, a closed moment always lies before today's start. With
        // 09:00-17:00 at 18:00, today's 09:00 has passed, so the answer is tomorrow's 09:00.
        val opensToday = today.atTime(start).atZone(zone).toInstant().toEpochMilli()
        if (opensToday > now) return opensToday
        // Today's opening has passed; tomorrow's begins the next wait.
        return today.plusDays(1).atTime(start).atZone(zone).toInstant().toEpochMilli()
    }

    /**
     * Parses a wall-clock "H:mm" / "HH:mm" string (anything after the minutes is ignored). Null
     * for absence, a format we do not recognise, or a value java.time rejects -- every one of
     * which the caller treats as "no window to enforce".
     */
    private fun parseWallClock(value: String?): LocalTime? {
        if (value == null) return null
        val s = value.trim()
        if (s.isEmpty()) return null
        return try {
            val parts = s.split(":")
            // "9:30:00" is accepted because only the first two fields are read. "930" has one
            // field and is rejected.
            if (parts.size < 2) return null
            val h = parts[0].trim().toIntOrNull() ?: return null
            val m = parts[1].trim().toIntOrNull() ?: return null
            // Out-of-range hours or minutes are rejected by LocalTime.of.
            LocalTime.of(h, m)
        } catch (e: DateTimeException) {
            Log.w(TAG, "unparseable call window '$s': ${e.message}")
            null
        }
    }

    private fun zoneOf(id: String?): ZoneId {
        if (id != null && id.trim().isNotEmpty()) {
            try {
                return ZoneId.of(id.trim())
            } catch (e: DateTimeException) {
                Log.w(TAG, "unknown timezone '${id.trim()}'; falling back to the device zone")
            }
        }
        // A missing or unknown zone makes the window follow the device's own clock.
        return ZoneId.systemDefault()
    }

    /**
     * The dialog text for a verdict. Prefers the backend's own [Verdict.message]; otherwise names
     * the specific guardrail and, where known, when the caller can call again.
     */
    fun describe(context: Context, verdict: Verdict, lead: LeadEntity?, campaign: CampaignEntity?): String {
        // A backend message replaces both the headline and the detail line.
        verdict.message?.takeIf { it.isNotBlank() }?.let { return it }

        // This is computed once, for both the cooldown headline and the detail lines.
        val whenPhrase: String? = verdict.callableAfter?.let { ContextText.dayAndTime(context, it) }

        val headline = when (verdict.reason) {
            "locked" -> {
                // Name the holder when one is known; otherwise fall back to the unnamed copy.
                val holderName = verdict.holderName?.takeIf { it.isNotBlank() }
                    ?: lead?.lockedBy?.takeIf { it.isNotBlank() }
                if (holderName != null) {
                    Words.phrase(context, R.string.not_callable_locked, R.string.t_not_callable_locked,
                        keys = listOf("lead"), holderName)
                } else {
                    Words.phrase(context, R.string.not_callable_locked_unknown, R.string.t_not_callable_locked_unknown,
                        keys = listOf("caller", "lead"))
                }
            }
            "terminal_status" -> Words.phrase(context, R.string.not_callable_terminal, R.string.t_not_callable_terminal,
                "lead")
            "outside_calling_window" -> Words.phrase(context, R.string.not_callable_outside_window,
                R.string.t_not_callable_outside_window, "campaign")
            "cooldown" -> if (whenPhrase != null) {
                context.getString(R.string.not_callable_cooldown, whenPhrase)
            } else {
                context.getString(R.string.not_callable_generic)
            }
            "scheduled_later" -> context.getString(R.string.not_callable_scheduled_later)
            "max_attempts" -> context.getString(R.string.not_callable_max_attempts)
            "dnc" -> context.getString(R.string.not_callable_dnc)
            // An unknown reason code is shown as-is; a blank one falls back to the generic line.
            else -> verdict.reason?.trim()?.takeIf { it.isNotEmpty() }
                ?: context.getString(R.string.not_callable_generic)
        }

        // The detail line, shown beneath the headline when there is one.
        val detail = when (verdict.reason) {
            "max_attempts" -> campaign?.maxAttempts
                ?.takeIf { it > 0 && lead != null }
                ?.let { context.getString(R.string.context_reason_max_detail, lead!!.attemptCount, it) }
            // The cooldown headline already carries the time when it is known.
            "cooldown" -> null
            // Quote the configured window whenever there is one.
            "outside_calling_window" -> {
                // The configured strings are quoted as stored and trimmed. This happens even when
                // parseWallClock would reject them, which can occur when the reason came from the
                // server.
                val start = campaign?.callWindowStart?.trim()?.takeIf { it.isNotEmpty() }
                val end = campaign?.callWindowEnd?.trim()?.takeIf { it.isNotEmpty() }
                when {
                    start != null && end != null ->
                        context.getString(R.string.context_reason_window_detail, start, end)
                    // No window figure is known, but the soonest moment may still be.
                    whenPhrase != null ->
                        context.getString(R.string.context_reason_callable_after, whenPhrase)
                    else -> null
                }
            }
            else -> whenPhrase?.let { context.getString(R.string.context_reason_callable_after, it) }
        }

        // The headline and detail are returned as one string separated by a newline. A blank
        // detail leaves the headline alone.
        return if (!detail.isNullOrBlank()) "$headline\n$detail" else headline
    }
}
