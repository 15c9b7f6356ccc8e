package com.obletor.callertracker.ui

internal suspend fun TodayActivity.observeLastSyncMillis(): Nothing = viewModel.lastSyncMillis.collect {
    // Sync status is redrawn before any of the refresh calls are made.
    renderSync()
    // After a sync, pull the updated day figures and refresh the config.
    viewModel.refreshErpFigures()
    viewModel.refreshConfig()
    renderUpdateNotice()
}
