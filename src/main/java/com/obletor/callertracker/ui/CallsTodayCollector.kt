package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

/** Today's call count redraws the ring and the notice banner. */
internal class CallsTodayCollector(
    private val activity: TodayActivity,
) : FlowCollector<Int> {
    /**
     * The count is not passed on; the ring redraws before the notice.
     */
    override suspend fun emit(value: Int) { activity.renderRing(); activity.renderNotice() }
}
