/*
 * Suspends forever watching the session-expired flag, leaving for login when true.
 */
package com.obletor.callertracker.ui

internal suspend fun TodayActivity.observeSessionExpired(): Nothing =
    viewModel.sessionExpired.collect(SessionExpiredCollector(this))
