package com.obletor.callertracker.ui

private suspend fun TodayActivity.observeUnsyncedCount() = viewModel.unsyncedCount.collect {
    // The emitted count is unused; both renders run on every change.
    renderSync(); renderNotice()
}
