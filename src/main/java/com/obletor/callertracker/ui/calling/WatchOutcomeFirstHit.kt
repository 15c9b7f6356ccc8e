package com.obletor.callertracker.ui.calling

/** The call's outcome is known once a source reports a duration or the pending call is gone. */
internal class WatchOutcomeFirstHit {
    /**
     * A zero duration counts as known; only a null duration keeps waiting.
     */
    suspend operator fun invoke(outcome: CallingModeViewModel.Outcome): Boolean = outcome.durationSec != null || outcome.handled
}
