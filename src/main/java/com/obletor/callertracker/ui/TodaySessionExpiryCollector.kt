package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

/** Tells the view model that the session has expired. */
internal class TodaySessionExpiryCollector(
    private val activity: TodayActivity,
) : FlowCollector<Unit> {
    /**
     * The Unit carries no data; every emission calls onSessionExpired again.
     */
    override suspend fun emit(value: Unit) { activity.viewModel.onSessionExpired() }
}
