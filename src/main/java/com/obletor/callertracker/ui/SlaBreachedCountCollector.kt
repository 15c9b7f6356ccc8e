/*
 * Renders the SLA display with each emitted breached count, passed straight through to the
 * activity.
 */
package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

internal class SlaBreachedCountCollector(
    private val activity: TodayActivity,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        activity.renderSla(value)
    }
}
