/*
 * Suspends while collecting and hands every view-model event to EventsCollector.
 */
package com.obletor.callertracker.ui.leadcontext

internal suspend fun collectEvents(activity: LeadContextActivity) {
        activity.viewModel.events.collect(EventsCollector(activity))
    }
