/*
 * Redraws the talk display on each emission of today's talk seconds, without reading the value.
 */
package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

internal class TalkSecondsTodayCollector(
    private val activity: TodayActivity,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = activity.renderTalk()
}
