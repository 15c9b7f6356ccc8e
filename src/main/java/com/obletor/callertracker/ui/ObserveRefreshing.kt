/*
 * Suspends while mirroring each refreshing value onto the swipe-refresh indicator.
 */
package com.obletor.callertracker.ui

internal suspend fun LeadsActivity.observeRefreshing() {
        viewModel.refreshing.collect(RefreshingCollector(this))
    }
