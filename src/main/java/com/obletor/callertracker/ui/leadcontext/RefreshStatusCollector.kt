/*
 * Forwards each refresh status it receives to the activity's banner renderer.
 */
package com.obletor.callertracker.ui.leadcontext

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshStatusCollector(
    private val activity: LeadContextActivity
) : FlowCollector<RefreshStatus> {

    override suspend fun emit(value: RefreshStatus) {
        activity.renderRefreshBanner(value)
    }
}
