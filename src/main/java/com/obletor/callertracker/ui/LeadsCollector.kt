package com.obletor.callertracker.ui

import com.obletor.callertracker.data.local.LeadEntity
import kotlinx.coroutines.flow.FlowCollector

/** Renders each emitted lead list on the activity. */
internal class LeadsCollector(
    private val activity: LeadsActivity,
) : FlowCollector<List<LeadEntity>> {
    override suspend fun emit(value: List<LeadEntity>) {
        // The whole list is passed on unchanged, including an empty list.
        activity.renderLeads(value)
    }
}
