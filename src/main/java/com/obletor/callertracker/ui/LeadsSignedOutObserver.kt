/*
 * Collects the view model's signedOut flow into a LeadsSignedOutCollector, suspending while
 * collection runs.
 */
package com.obletor.callertracker.ui

suspend fun observeSignedOut(activity: LeadsActivity) {
    activity.viewModel.signedOut.collect(LeadsSignedOutCollector(activity))
}
