/*
 * Each unsynced count change redraws the sync status, then the notice.
 */
package com.obletor.callertracker.ui

internal suspend fun TodayActivity.observeUnsyncedCount(): Nothing = viewModel.unsyncedCount.collect {
    renderSync(); renderNotice()
}
