/*
 * Turns one-off view model events into actions on the activity: a Message event shows its text
 * through snack.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.ui.leads.LeadsEvent

import kotlinx.coroutines.flow.FlowCollector

class LeadsEventCollector(
    private val activity: LeadsActivity
) : FlowCollector<LeadsEvent> {
    override suspend fun emit(value: LeadsEvent) {
        when (value) {
            is LeadsEvent.Message -> activity.snack(value.text)
        }
    }
}
