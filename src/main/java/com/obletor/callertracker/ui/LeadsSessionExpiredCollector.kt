/*
 * Sends the user back to login with the session-expired message when true arrives; false values
 * are ignored.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.R

import kotlinx.coroutines.flow.FlowCollector

class LeadsSessionExpiredCollector(
    private val activity: LeadsActivity
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) activity.leaveForLogin(R.string.error_session_expired)
    }
}
