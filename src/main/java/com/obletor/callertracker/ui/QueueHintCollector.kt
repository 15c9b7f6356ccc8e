package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

/** The callable queue count updates the queue hint and the notice banner. */
internal class QueueHintCollector(
    private val activity: TodayActivity,
) : FlowCollector<Int> {
    /**
     * The queue hint gets the count first, then the notice redraws.
     */
    override suspend fun emit(value: Int) { activity.renderQueueHint(value); activity.renderNotice() }
}
