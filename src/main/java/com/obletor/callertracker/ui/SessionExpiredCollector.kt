/*
 * Leaves for login with the session-expired message on each true emission; false emissions do
 * nothing.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.R
import kotlinx.coroutines.flow.FlowCollector

internal class SessionExpiredCollector(
    private val activity: TodayActivity,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) activity.leaveForLogin(R.string.error_session_expired)
    }
}
