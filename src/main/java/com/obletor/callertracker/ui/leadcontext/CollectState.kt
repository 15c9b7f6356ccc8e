/*
 * Suspends while collecting and hands every view-model state to StateCollector for rendering.
 */
package com.obletor.callertracker.ui.leadcontext

internal suspend fun collectState(activity: LeadContextActivity) {
        activity.viewModel.state.collect(StateCollector(activity))
    }
