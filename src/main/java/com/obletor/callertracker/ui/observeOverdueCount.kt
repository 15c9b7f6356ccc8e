package com.obletor.callertracker.ui

private suspend fun TodayActivity.observeOverdueCount() = viewModel.overdueCount.collect {
    // Emissions are handled one at a time, so a slow render delays the next.
    renderOverdue(it)
}
