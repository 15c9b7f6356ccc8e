package com.obletor.callertracker.data.local

/**
 * Id is a String and serverId defaults to null, so records can exist without a server id.
 */
data class AttemptHistoryEntity(
    val id: String,
    val serverId: Long? = null,
    val leadId: Long,
    val startedAt: Long,
    val durationSec: Int = 0,
    val callType: String,
    val disposition: String,
    val sentiment: String? = null,
    val notes: String? = null,
    val callerName: String? = null,
    val contactName: String? = null,
    val outcomeDetail: String? = null,
    val followupAt: Long? = null,
    val updatedAt: Long = 0L,
    val reason: String? = null,
    val direction: String? = null
)
