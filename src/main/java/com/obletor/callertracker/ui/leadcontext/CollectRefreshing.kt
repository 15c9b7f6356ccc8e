/*
 * Suspends while collecting and passes each refreshing flag to RefreshingCollector.
 */
package com.obletor.callertracker.ui.leadcontext

internal suspend fun collectRefreshing(activity: LeadContextActivity) {
        activity.viewModel.refreshing.collect(RefreshingCollector(activity))
    }
