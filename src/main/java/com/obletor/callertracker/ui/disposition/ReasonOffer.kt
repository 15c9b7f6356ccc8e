package com.obletor.callertracker.ui.disposition

import com.obletor.callertracker.data.remote.OutcomeReasonDto

/**
 * Which reasons are offered next to the outcome that was just picked. Kept free of Android
 * types so the offer logic is testable offline.
 */
object ReasonOffer {
    /**
     * The outcomes whose reasons [build] offers beside the picked outcome's own, marked
     * with [ReasonChoice.carriesOutcome].
     */
    val REASON_LED = listOf("not_interested", "interested")

    /** The most borrowed reasons any one outcome contributes to the offer. */
    const val MAX_PER_BORROWED_OUTCOME = 2

    /**
     * The reasons to offer beside [outcome]: its own reasons first, all of them; then,
     * unless [committed], up to [MAX_PER_BORROWED_OUTCOME] per other [REASON_LED] outcome,
     * in [REASON_LED] order.
     */
    fun build(
        outcome: String?,
        committed: Boolean,
        reasons: Map<String, List<OutcomeReasonDto>>
    ): List<ReasonChoice> {
        // With a null outcome, ownReasons is empty, so outcome!! is never reached.
        val own = ownReasons(outcome, reasons).map { ReasonChoice(outcome!!, it, carriesOutcome = false) }
        // A committed pick offers only its own reasons, with no borrowing.
        if (committed) return own
        val borrowed = REASON_LED
            .filter { it != outcome }
            .flatMap { lead -> ownReasons(lead, reasons).take(MAX_PER_BORROWED_OUTCOME).map { ReasonChoice(lead, it, carriesOutcome = true) } }
        return own + borrowed
    }

    /** The reasons filed under [outcome], keeping only those that have a code. */
    fun ownReasons(outcome: String?, reasons: Map<String, List<OutcomeReasonDto>>): List<OutcomeReasonDto> =
        outcome?.let { reasons[it] }.orEmpty().filter { it.hasCode }
}
