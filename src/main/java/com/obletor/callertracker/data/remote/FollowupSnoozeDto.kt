/*
 * Describes one follow-up snooze entry for Moshi JSON with snake_case keys; only uuid is required,
 * and due_at maps to newDueAt.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FollowupSnoozeDto(
    @Json(name = "uuid") val uuid: String,
    @Json(name = "followup_uuid") val followupUuid: String? = null,
    @Json(name = "followup_id") val followupId: Long? = null,
    @Json(name = "lead_id") val leadId: Long? = null,
    @Json(name = "snooze_minutes") val snoozeMinutes: Int? = null,
    @Json(name = "due_at") val newDueAt: String? = null,
)
