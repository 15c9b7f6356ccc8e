/*
 * Suspends while collecting and passes each refresh status to RefreshStatusCollector.
 */
package com.obletor.callertracker.ui.leadcontext

internal suspend fun collectRefreshStatus(activity: LeadContextActivity) {
        activity.viewModel.refreshStatus.collect(RefreshStatusCollector(activity))
    }
