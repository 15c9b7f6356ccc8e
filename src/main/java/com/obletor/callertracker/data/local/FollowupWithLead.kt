package com.obletor.callertracker.data.local

/**
 * Combines a FollowupEntity row with its linked LeadEntity, if any.
 */
data class FollowupWithLead(
    val followup: FollowupEntity,
    val lead: LeadEntity?,
)
