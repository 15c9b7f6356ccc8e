/*
 * Each overdue count goes to renderOverdue; collecting never returns normally.
 */
package com.obletor.callertracker.ui

internal suspend fun TodayActivity.observeOverdueCount(): Nothing = viewModel.overdueCount.collect {
    renderOverdue(it)
}
