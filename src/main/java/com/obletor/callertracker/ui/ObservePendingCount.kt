/*
 * Suspends while collecting the pending count, re-rendering sync status on each change.
 */
package com.obletor.callertracker.ui

internal suspend fun LeadsActivity.observePendingCount() {
        viewModel.pendingCount.collect(PendingCountCollector(this))
    }
