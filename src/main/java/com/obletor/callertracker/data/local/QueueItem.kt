package com.obletor.callertracker.data.local

import androidx.room.Embedded
import androidx.room.Relation

/** A queue entry with its lead's detail inline; [lead] is null when the lead is not cached. */
data class QueueItem(
    @Embedded val entry: QueueEntryEntity,
    @Relation(parentColumn = "lead_id", entityColumn = "id")
    val lead: LeadEntity?,
)
