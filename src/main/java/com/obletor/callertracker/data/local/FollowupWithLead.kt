package com.obletor.callertracker.data.local

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Combines a FollowupEntity row with its linked LeadEntity, if any.
 */
data class FollowupWithLead(
    @Embedded val followup: FollowupEntity,
    @Relation(parentColumn = "leadId", entityColumn = "id")
    val lead: LeadEntity?,
)
