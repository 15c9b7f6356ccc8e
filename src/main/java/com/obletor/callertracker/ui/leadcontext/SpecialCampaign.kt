/*
 * Maps a stream of leads to a stream of their campaigns, with null when the lead or its campaignId
 * is null.
 */
package com.obletor.callertracker.ui.leadcontext

import com.obletor.callertracker.data.local.CampaignEntity
import com.obletor.callertracker.data.local.LeadEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * flatMapLatest cancels the previous campaign observation whenever the lead emits again.
 */
private fun LeadContextViewModel.specialCampaign(
    lead: Flow<LeadEntity?>,
): Flow<CampaignEntity?> = lead.map { it?.campaignId }.flatMapLatest { campaignId ->
    if (campaignId == null) flowOf(null) else
        db.campaignDao().observeById(campaignId).orElse(null, "campaign")
}
