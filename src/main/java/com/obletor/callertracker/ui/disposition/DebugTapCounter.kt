package com.obletor.callertracker.ui.disposition

/**
 * A pass-through [TapCounter] that keeps every tap for an end-of-flow verdict.
 *
 * After a flow, [verdict] says how many taps it took and whether that is within
 * [TapBudget] for its outcome.
 */
class DebugTapCounter : TapCounter {

    private val recorded = mutableListOf<Tap>()

    /** The taps since the last [reset], in order. */
    val taps: List<Tap> get() = recorded

    val count: Int get() = recorded.size

    /**
     * Counts by identity, so only this same Tap instance is matched; an equal but separate
     * instance is not counted.
     */
    fun countOf(tap: Tap): Int = recorded.count { it === tap }

    override fun record(tap: Tap) {
        recorded.add(tap)
    }

    fun reset() {
        recorded.clear()
    }

    /** The tap count since the last [reset], checked against the budget for [outcome]. */
    fun verdict(outcome: String): Verdict =
        Verdict(
            outcome = outcome,
            taps = count,
            budget = TapBudget.budgetFor(outcome),
        )

    /**
     * A null budget means none applies, so the verdict is never exceeded; a run using exactly its
     * budget passes.
     */
    data class Verdict(val outcome: String, val taps: Int, val budget: Int?) {
        /** True if this run took more taps than its budget allows. */
        val exceeded: Boolean get() = budget != null && taps > budget

        override fun toString(): String {
            val budgetText = budget?.toString() ?: "none"
            val flag = if (exceeded) " EXCEEDED" else ""
            return "outcome=$outcome taps=$taps budget=$budgetText$flag"
        }
    }
}
