package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One entry of an [ActivityRequest]. [type] and [meta] are never serialized. They only supply the defaults
 * of [channel], [body] and [template].
 */
@JsonClass(generateAdapter = true)
data class ActivityDto(
    @Json(name = "uuid") val uuid: String,
    @Json(ignore = true) val type: String = "",
    @Json(name = "lead_id") val leadId: Long? = null,
    @Json(name = "occurred_at") val occurredAt: String,
    @Json(ignore = true) val meta: Map<String, Any?>? = null,
    @Json(name = "channel") val channel: String? = activityChannel(type, meta),
    @Json(name = "direction") val direction: String? = "outgoing",
    // Message text from meta.message, limited to 4000 chars.
    @Json(name = "body") val body: String? = activityText(meta, "message", 4000),
    // Template label from meta.template_label, limited to 100 chars.
    @Json(name = "template") val template: String? = activityText(meta, "template_label", 100),
    @Json(name = "outcome") val outcome: String? = null,
)
