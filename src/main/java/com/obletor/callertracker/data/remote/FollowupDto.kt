package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** A follow-up on a lead; only [dueAt] is required. */
@JsonClass(generateAdapter = true)
data class FollowupDto(
    @Json(name = "uuid") val uuid: String? = null,
    @Json(name = "id") val id: Long? = null,
    @Json(name = "lead_id") val leadId: Long = 0L,
    @Json(name = "agent_id") val agentId: Long? = null,
    @Json(name = "attempt_uuid") val attemptUuid: String? = null,
    @Json(name = "due_at") val dueAt: String,
    @Json(name = "note") val note: String? = null,
    @Json(name = "status") val status: String? = null,
    @Json(name = "reminded_at") val remindedAt: String? = null,
    @Json(name = "completed_at") val completedAt: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "updated_at") val updatedAt: String? = null,
)
