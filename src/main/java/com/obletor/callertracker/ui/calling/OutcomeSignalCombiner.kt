package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.AttemptHistoryEntity
import com.obletor.callertracker.data.local.PendingAttempt

/** Combines the outcome sources; a pending attempt's duration wins over the history entry's. */
internal class OutcomeSignalCombiner {
    /**
     * Duration stays null only when neither source matched; a zero duration is still a known
     * value.
     */
    suspend operator fun invoke(
        attempt: PendingAttempt?,
        entity: AttemptHistoryEntity?,
        handled: Boolean,
    ): CallingModeViewModel.Outcome = CallingModeViewModel.Outcome(attempt?.durationSec ?: entity?.durationSec, handled)
}
