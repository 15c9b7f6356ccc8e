package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.CampaignEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Switches to the campaign of the lead's current campaign id, or a single null when there is none. */
internal class BindLeadFlatMapLatest(private val model: CallingModeViewModel) {
    suspend operator fun invoke(
        collector: FlowCollector<CampaignEntity?>,
        campaignId: Long?,
    ) {
        // A lead without a campaign id still emits one null, clearing any previously shown
        // campaign.
        val flow = if (campaignId == null) flowOf(null) else model.campaignDao.observeById(campaignId)
        collector.emitAll(flow)
    }
}
