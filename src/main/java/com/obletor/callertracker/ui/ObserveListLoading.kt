/*
 * Suspends while collecting the loading flag, re-rendering list state on every emission.
 */
package com.obletor.callertracker.ui

internal suspend fun LeadsActivity.observeListLoading() {
        viewModel.listLoading.collect(ListLoadingCollector(this))
    }
