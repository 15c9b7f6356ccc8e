/*
 * Forwards each view-model event to EventsCollector, which shows its message text.
 */
package com.obletor.callertracker.ui

internal suspend fun TodayActivity.observeEvents() =
    viewModel.events.collect(EventsCollector(this))
