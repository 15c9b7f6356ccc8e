package com.obletor.callertracker.ui.disposition

/** Takes note of each tap a caller spends on the outcome form. */
interface TapCounter {
    fun record(tap: Tap)
}

/** The controls of the outcome form a tap can land on. */
enum class Tap { OUTCOME, REASON, SENTIMENT, TEMPLATE, FOLLOWUP, SAVE }

/**
 * How many taps recording each outcome should take at most, Save included: an unreached call
 * is two taps (outcome, Save); the outcomes that need a note or a follow-up get room for a
 * template, a reason and a quick pick.
 */
object TapBudget {
    fun budgetFor(outcome: String): Int? = when (outcome) {
        "not_reachable", "wrong_number" -> 2
        "not_interested" -> 3
        "callback", "converted" -> 4
        "interested" -> 5
        else -> null
    }
}
