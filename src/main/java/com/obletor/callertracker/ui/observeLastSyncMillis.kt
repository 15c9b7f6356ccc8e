package com.obletor.callertracker.ui

private suspend fun TodayActivity.observeLastSyncMillis() = viewModel.lastSyncMillis.collect {
    // Sync status is redrawn before any of the refresh calls are made.
    renderSync()
    // After a sync, pull the updated day figures and refresh the config.
    viewModel.refreshErpFigures()
    viewModel.refreshConfig()
    renderUpdateNotice()
}
