/*
 * Redraws the ring on each daily-target emission; the emitted value itself is unused.
 */
package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

internal class DailyTargetCollector(
    private val activity: TodayActivity,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = activity.renderRing()
}
