package com.obletor.callertracker.service

import com.obletor.callertracker.util.Phone

/**
 * Pure state machine for inbound calls, isolated from Android so it can be
 * unit-tested on the JVM. The service feeds phone-state events here and this
 * class decides when a call has started and ended. The service just acts on the
 * effects; it never re-implements the ordering logic.
 */
object InboundCallMachine {

    /** Call lifecycle. IDLE = no call; RINGING = incoming, not yet answered; ANSWERED = live. */
    enum class Phase { IDLE, RINGING, ANSWERED }

    /**
     * Snapshot of the current call. [number] is the caller once learned,
     * [ringStartedAt] is when the first RINGING for this call arrived.
     */
    data class State(
        val phase: Phase = Phase.IDLE,
        val number: String? = null,
        val ringStartedAt: Long = 0L
    ) {
        val inCall: Boolean get() = phase != Phase.IDLE

        companion object {
            val IDLE = State()
        }
    }

    /** Side effects for the shell to act on. The machine does no Android work. */
    sealed class Effect {
        /** A call has started ringing. */
        data class Ringing(val number: String?, val at: Long) : Effect()

        /** The caller's number was learned after the call had opened. */
        data class NumberLearned(val number: String) : Effect()

        /** A call has ended. */
        data class Ended(val call: InboundCall) : Effect()
    }

    /** A completed call. */
    data class InboundCall(
        val number: String?,
        val ringStartedAt: Long,
        val answered: Boolean,
        val endedAt: Long
    )

    /**
     * Callers must keep the returned state for the next event; effects may be empty.
     */
    data class Step(val state: State, val effects: List<Effect>) {
        companion object {
            fun quiet(state: State) = Step(state, emptyList())
        }
    }

    /** A RINGING broadcast. The first one for a call opens it; later ones only refine the number. */
    @JvmStatic
    fun onRinging(state: State, number: String?, at: Long): Step {
        // Normalised once up front so the stored state and the Ringing effect carry the same
        // value, possibly null.
        val clean = normalise(number)
        return when (state.phase) {
            Phase.IDLE -> Step(
                State(Phase.RINGING, clean, at),
                listOf(Effect.Ringing(clean, at))
            )
            // Already opened: a repeat RINGING, possibly carrying the number we were missing.
            Phase.RINGING -> attachNumber(state, clean)
            // A RINGING after the call already went OFFHOOK is not a new incoming call — ignore it.
            Phase.ANSWERED -> Step.quiet(state)
        }
    }

    /**
     * An OFFHOOK broadcast. Marks a ringing call answered; ignored when no call
     * is open or the call is already answered.
     */
    @JvmStatic
    fun onOffhook(state: State): Step = when (state.phase) {
        Phase.IDLE -> Step.quiet(state) // outbound / dialled — do not track
        // copy keeps the number and ring time; answering emits nothing and is reported only
        // through Ended.
        Phase.RINGING -> Step.quiet(state.copy(phase = Phase.ANSWERED))
        Phase.ANSWERED -> Step.quiet(state) // duplicate OFFHOOK
    }

    /**
     * An IDLE broadcast. Ends the current call only if one is in progress —
     * absorbs stray/duplicate IDLE when there is nothing open.
     */
    @JvmStatic
    fun onIdle(state: State, at: Long): Step = when (state.phase) {
        Phase.IDLE -> Step.quiet(state)
        Phase.RINGING, Phase.ANSWERED -> {
            val call = InboundCall(
                number = state.number,
                ringStartedAt = state.ringStartedAt,
                answered = state.phase == Phase.ANSWERED,
                endedAt = at
            )
            // Returning State.IDLE clears number and ringStartedAt, so the next RINGING starts a
            // fresh call. answered is true only if OFFHOOK came before this IDLE.
            Step(State.IDLE, listOf(Effect.Ended(call)))
        }
    }

    /**
     * A late number, arriving while the call is ALREADY open. Attaches it to the
     * current call only — it must NEVER open a call (a late number after IDLE is a
     * stray and is ignored).
     */
    @JvmStatic
    fun onNumber(state: State, number: String?): Step {
        // Checked before normalising so a stray number after IDLE can never open a call; only
        // RINGING opens one.
        if (!state.inCall) return Step.quiet(state)
        return attachNumber(state, normalise(number))
    }

    /** Forget the current call without emitting anything. */
    @JvmStatic
    fun reset(): State = State.IDLE

    private fun attachNumber(state: State, clean: String?): Step {
        // Only fills a missing number: the first valid number wins and a later, different one is
        // ignored, so NumberLearned fires at most once per call.
        return if (clean != null && state.number == null) {
            Step(state.copy(number = clean), listOf(Effect.NumberLearned(clean)))
        } else {
            Step.quiet(state)
        }
    }

    /**
     * Trims the number but keeps every other character verbatim. Blank values,
     * values starting with '-' and values without any digits become null.
     */
    @JvmStatic
    fun normalise(number: String?): String? {
        // Null and whitespace-only input both end up empty here.
        val raw = number?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Reject placeholders like "-1" / "-2".
        if (raw.startsWith("-")) return null
        // A value with no digits at all still counts as no number.
        if (Phone.digitsOnly(raw).isEmpty()) return null
        return raw
    }
}
