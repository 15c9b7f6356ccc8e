/*
 * Passes server history and pending attempts to the view model's mergeTimeline, and returns the
 * merged attempt list as is.
 */
package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.AttemptHistoryEntity
import com.obletor.callertracker.data.local.PendingAttempt

internal class BindLeadTimelineLambda(private val model: CallingModeViewModel) {
    suspend operator fun invoke(
        server: List<AttemptHistoryEntity>,
        pending: List<PendingAttempt>,
    ): List<AttemptHistoryEntity> = model.mergeTimeline(server, pending)
}
