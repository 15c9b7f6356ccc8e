/*
 * Links stored leads and the signal model to what the screen shows: of and outrankedOf read a
 * LeadEntity, and the other functions map each signal to text, an icon and colour resources. Both
 * entry points pass only the SLA and heat fields, so replied and goingCold stay false and only
 * SlaBreached or HeatLevel can come from a lead here. An SLA breach is styled as the urgent case:
 * filled, on destructive container colours. Every other signal shares a raised surface and
 * secondary text.
 */
package com.obletor.callertracker.ui.signal

import android.content.Context
import com.obletor.callertracker.R
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.terminology.Terminology
import com.obletor.callertracker.ui.leadcontext.ContextText

object LeadSignalUi {

    fun of(lead: LeadEntity?): LeadSignal? {
        if (lead == null) return null
        return LeadSignal.resolve(
            slaBreached = lead.slaBreached,
            slaDueAtMillis = lead.slaDueAt,
            heat = lead.heat,
            heatReason = lead.heatReason,
        )
    }

    /**
     * Pass the winner that of returned for the same lead. outranked removes it by equality, so a
     * different winner would leave nothing removed.
     */
    fun outrankedOf(lead: LeadEntity?, winner: LeadSignal?): List<LeadSignal> {
        if (lead == null || winner == null) return emptyList()
        return LeadSignal.outranked(
            winner = winner,
            slaBreached = lead.slaBreached,
            slaDueAtMillis = lead.slaDueAt,
            heat = lead.heat,
            heatReason = lead.heatReason,
        )
    }

    fun label(context: Context, signal: LeadSignal): String = when (signal) {
        is LeadSignal.SlaBreached -> Terminology.t(context, "sla_breached", R.string.signal_sla)
        is LeadSignal.HeatLevel -> heatWord(context, signal.level)
        LeadSignal.Replied -> context.getString(R.string.signal_replied)
        LeadSignal.GoingCold -> context.getString(R.string.signal_going_cold)
    }

    /**
     * Matching is exact and lowercase; any other level string is shown as stored.
     */
    fun heatWord(context: Context, level: String): String = when (level) {
        "hot" -> Terminology.t(context, "heat_hot", R.string.signal_heat_hot)
        "warm" -> Terminology.t(context, "heat_warm", R.string.signal_heat_warm)
        "cold" -> Terminology.t(context, "heat_cold", R.string.signal_heat_cold)
        else -> level
    }

    fun icon(signal: LeadSignal): Int = when (signal) {
        is LeadSignal.SlaBreached -> R.drawable.ic_overdue
        is LeadSignal.HeatLevel -> R.drawable.ic_heat
        LeadSignal.Replied -> R.drawable.ic_sms
        LeadSignal.GoingCold -> R.drawable.ic_clock
    }

    fun isFilled(signal: LeadSignal): Boolean = signal is LeadSignal.SlaBreached

    fun container(signal: LeadSignal): Int = when (signal) {
        is LeadSignal.SlaBreached -> R.color.brand_destructive_container
        else -> R.color.surface_raised
    }

    fun onContainer(signal: LeadSignal): Int = when (signal) {
        is LeadSignal.SlaBreached -> R.color.brand_on_destructive_container
        else -> R.color.text_secondary
    }

    /**
     * Any heat level other than hot or warm, cold included, uses the bucket_later colour.
     */
    fun glyphTint(signal: LeadSignal): Int = when (signal) {
        is LeadSignal.SlaBreached -> R.color.brand_on_destructive_container
        is LeadSignal.HeatLevel -> when (signal.level) {
            "hot" -> R.color.status_serious_text
            "warm" -> R.color.status_warning_text
            else -> R.color.bucket_later
        }
        LeadSignal.Replied -> R.color.status_good_text
        LeadSignal.GoingCold -> R.color.status_warning_text
    }

    /**
     * With winner SlaBreached and outranked [HeatLevel("hot", "no answer")], the result is the SLA
     * sentence, a newline, then the context_signal_also text wrapped around the heat sentence.
     * Several outranked signals are joined with ContextText.dot.
     */
    fun detail(context: Context, winner: LeadSignal, outranked: List<LeadSignal>): String {
        val primary = describe(context, winner)
        if (outranked.isEmpty()) return primary
        val others = outranked.joinToString(ContextText.dot(context)) { describe(context, it) }
        return primary + "\n" + context.getString(R.string.context_signal_also, others)
    }

    fun describe(context: Context, signal: LeadSignal): String = when (signal) {
        is LeadSignal.SlaBreached -> {
            val sla = Terminology.t(context, "sla", R.string.signal_sla_word)
            // A breach with no known due time gets the sentence without a timestamp.
            if (signal.dueAtMillis != null) {
                context.getString(
                    R.string.context_signal_sla_since,
                    sla,
                    ContextText.dayAndTime(context, signal.dueAtMillis),
                )
            } else {
                context.getString(R.string.context_signal_sla_no_time, sla)
            }
        }
        is LeadSignal.HeatLevel -> {
            val level = heatWord(context, signal.level)
            // LeadSignal has already trimmed the reason and turned blanks into null, so a null
            // reason alone picks the no-reason text.
            signal.reason?.let { context.getString(R.string.context_signal_heat_reason, level, it) }
                ?: context.getString(R.string.context_signal_heat_no_reason, level)
        }
        LeadSignal.Replied -> context.getString(R.string.signal_replied)
        LeadSignal.GoingCold -> context.getString(R.string.signal_going_cold)
    }
}
