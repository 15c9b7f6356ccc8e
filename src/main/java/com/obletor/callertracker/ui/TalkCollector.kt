/*
 * Redraws the talk display on each Int emission; the value itself is not used.
 */
package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

internal class TalkCollector(
    private val activity: TodayActivity,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        activity.renderTalk()
    }
}
