/*
 * Packs a lead with its optional queue entry, campaign and followup into one Identity value. Only
 * the lead is required, so any absent part stays null.
 */
package com.obletor.callertracker.ui.calling

import com.obletor.callertracker.data.local.CampaignEntity
import com.obletor.callertracker.data.local.FollowupEntity
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.QueueEntryEntity

/** Builds the reactive lead-identity bundle for [CallingModeViewModel.bindLead]. */
internal class BindLeadIdentityLambda {
    suspend operator fun invoke(
        lead: LeadEntity,
        entry: QueueEntryEntity?,
        campaign: CampaignEntity?,
        followup: FollowupEntity?,
    ): CallingModeViewModel.Identity = CallingModeViewModel.Identity(lead, entry, campaign, followup)
}
