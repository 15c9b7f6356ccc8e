/*
 * Sends the user back to login with the signed-out message when true arrives; false values do
 * nothing.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.R

import kotlinx.coroutines.flow.FlowCollector

class LeadsSignedOutCollector(
    private val activity: LeadsActivity
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) activity.leaveForLogin(R.string.leads_msg_signed_out)
    }
}
