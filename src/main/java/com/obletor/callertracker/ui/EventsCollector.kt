/*
 * Passes each TodayEvent message's text to the activity's snack.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.ui.today.TodayEvent
import kotlinx.coroutines.flow.FlowCollector

internal class EventsCollector(
    private val activity: TodayActivity,
) : FlowCollector<TodayEvent> {
    /**
     * Used as an expression, this when must stay exhaustive over TodayEvent, so a new subtype
     * needs a branch here.
     */
    override suspend fun emit(value: TodayEvent) = when (value) {
        is TodayEvent.Message -> activity.snack(value.text)
    }
}
