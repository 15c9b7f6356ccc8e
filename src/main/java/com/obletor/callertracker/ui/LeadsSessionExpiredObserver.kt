/*
 * Pipes the view model's sessionExpired flow into a LeadsSessionExpiredCollector, suspending while
 * collection runs.
 */
package com.obletor.callertracker.ui

suspend fun observeSessionExpired(activity: LeadsActivity) {
    activity.viewModel.sessionExpired.collect(LeadsSessionExpiredCollector(activity))
}
