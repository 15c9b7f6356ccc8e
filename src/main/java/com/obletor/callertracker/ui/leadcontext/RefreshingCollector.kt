/*
 * Passes each change in the refreshing flag straight to the activity's onRefreshingChanged
 * handler.
 */
package com.obletor.callertracker.ui.leadcontext

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshingCollector(
    private val activity: LeadContextActivity
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        activity.onRefreshingChanged(value)
    }
}
