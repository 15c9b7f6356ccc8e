package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One past call attempt on a lead, as sent by sync and lead context. The start time arrives as
 * started_at or at, the caller as caller_name or agent_name; the ignored fields take the first
 * one present.
 */
@JsonClass(generateAdapter = true)
data class AttemptHistoryDto(
    @Json(name = "uuid") val uuid: String? = null,
    @Json(name = "id") val id: Long? = null,
    @Json(name = "lead_id") val leadId: Long = 0L,
    @Json(name = "started_at") val startedAtRaw: String? = null,
    @Json(name = "at") val at: String? = null,
    @Json(name = "duration_sec") val durationSec: Int? = null,
    @Json(name = "call_type") val callType: String? = null,
    @Json(name = "disposition") val disposition: String? = null,
    @Json(name = "sentiment") val sentiment: String? = null,
    @Json(name = "notes") val notes: String? = null,
    @Json(name = "caller_name") val callerNameRaw: String? = null,
    @Json(name = "agent_name") val agentName: String? = null,
    @Json(name = "contact_name") val contactName: String? = null,
    @Json(name = "outcome_detail") val outcomeDetail: String? = null,
    @Json(name = "followup_at") val followupAt: String? = null,
    @Json(name = "updated_at") val updatedAt: String? = null,
    @Json(name = "reason") val reason: String? = null,
    @Json(name = "direction") val direction: String? = null,
    @Json(ignore = true) val startedAt: String? = startedAtRaw ?: at,
    @Json(ignore = true) val callerName: String? = callerNameRaw ?: agentName,
)
