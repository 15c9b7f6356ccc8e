package com.obletor.callertracker.ui

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the refreshing flag onto the swipe-refresh indicator. */
internal class RefreshingCollector(
    private val activity: LeadsActivity,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // This touches a view, so the collecting coroutine must run on the main thread.
        activity.binding.swipeRefresh.isRefreshing = value
    }
}
