/*
 * On each emission, re-renders SLA from the view model's current breached count; the emitted Int
 * is ignored.
 */
package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ChangesCollector(
    private val activity: TodayActivity,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        activity.renderSla(activity.viewModel.slaBreachedCount.value)
    }
}
