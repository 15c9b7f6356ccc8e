/*
 * Picks the one signal to show for a lead and lists the others it outranks. resolve checks a fixed
 * priority: SLA breach, then reply, then going cold, then a heat level that Heat.isValid accepts.
 * It returns null when none apply. outranked builds every present signal in that same order and
 * drops the winner, so both calls must get the same inputs.
 */
package com.obletor.callertracker.ui.signal

import com.obletor.callertracker.data.Heat

sealed class LeadSignal {

    data class SlaBreached(
        val dueAtMillis: Long?,
    ) : LeadSignal()

    data class HeatLevel(
        val level: String,
        val reason: String?,
    ) : LeadSignal()

    data object Replied : LeadSignal()

    data object GoingCold : LeadSignal()

    companion object {

        fun resolve(
            slaBreached: Boolean,
            slaDueAtMillis: Long?,
            heat: String?,
            heatReason: String?,
            replied: Boolean = false,
            goingCold: Boolean = false,
        ): LeadSignal? = when {
            slaBreached -> SlaBreached(slaDueAtMillis)
            replied -> Replied
            goingCold -> GoingCold
            // A reason that is blank or only whitespace is stored as null, so no empty reason
            // reaches the UI.
            Heat.isValid(heat) -> HeatLevel(heat!!, heatReason?.trim()?.takeIf { it.isNotEmpty() })
            else -> null
        }

        fun outranked(
            winner: LeadSignal?,
            slaBreached: Boolean,
            slaDueAtMillis: Long?,
            heat: String?,
            heatReason: String?,
            replied: Boolean = false,
            goingCold: Boolean = false,
        ): List<LeadSignal> {
            if (winner == null) return emptyList()
            // Removal relies on data-class equality. With a breach and a valid heat, winner
            // SlaBreached(t) leaves only [HeatLevel], provided the same inputs produced the
            // winner.
            return buildList(4) {
                if (slaBreached) add(SlaBreached(slaDueAtMillis))
                if (replied) add(Replied)
                if (goingCold) add(GoingCold)
                if (Heat.isValid(heat)) add(HeatLevel(heat!!, heatReason?.trim()?.takeIf { it.isNotEmpty() }))
            }.filterNot { it == winner }
        }
    }
}
