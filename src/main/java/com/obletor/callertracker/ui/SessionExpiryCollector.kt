package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

/** Passes each unauthorized signal on to the view model. */
internal class SessionExpiryCollector(
    private val activity: LeadsActivity,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Every signal calls this again; repeated signals are not deduplicated here.
        activity.viewModel.onSessionExpired()
    }
}
