/*
 * Forwards each emitted lead's campaign id downstream, and emits null when the lead itself is
 * null.
 */
package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.LeadEntity
import kotlinx.coroutines.flow.FlowCollector

internal class BindLeadCampaignIdCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Long?>,
) : FlowCollector<LeadEntity?> {
    override suspend fun emit(value: LeadEntity?) {
        collector.emit(value?.campaignId)
    }
}
