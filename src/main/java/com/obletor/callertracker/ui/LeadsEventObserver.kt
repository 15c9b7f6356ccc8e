/*
 * Routes the view model's events flow to a LeadsEventCollector, suspending while collection runs.
 */
package com.obletor.callertracker.ui

suspend fun observeEvents(activity: LeadsActivity) {
    activity.viewModel.events.collect(LeadsEventCollector(activity))
}
