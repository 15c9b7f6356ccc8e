package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * v2 wire shape of a call attempt. Every field after `disposition` is optional
 * and defaults to null.
 */
@JsonClass(generateAdapter = true)
data class AttemptV2Dto(
    @Json(name = "uuid") val uuid: String,
    @Json(name = "lead_id") val leadId: Long,
    @Json(name = "started_at") val startedAt: String,
    @Json(name = "duration_sec") val durationSec: Int,
    @Json(name = "call_type") val callType: String,
    @Json(name = "disposition") val disposition: String,
    @Json(name = "notes") val notes: String? = null,
    @Json(name = "followup_at") val followupAt: String? = null,
    @Json(name = "sentiment") val sentiment: String? = null,
    @Json(name = "contact_name") val contactName: String? = null,
    @Json(name = "outcome_detail") val outcomeDetail: String? = null,
    @Json(name = "device_model") val deviceModel: String? = null,
    @Json(name = "app_version") val appVersion: String? = null,
    @Json(name = "network_type") val networkType: String? = null,
    @Json(name = "reason") val reason: String? = null,
    @Json(name = "direction") val direction: String? = null,
    @Json(name = "typed_fields") val typedFields: Map<String, Any?>? = null,
    @Json(name = "is_practice") val isPractice: Boolean? = null,
)
