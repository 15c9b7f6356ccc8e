package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Response to an activity post: the uuids the server [accepted] and the entries it [rejected], plus the
 * common [V2Envelope] fields. Field names use `@Json(name=snake_case)`.
 */
@JsonClass(generateAdapter = true)
data class ActivityResponse(
    @Json(name = "ok") override val ok: Boolean,
    @Json(name = "accepted") val accepted: List<String>? = null,
    @Json(name = "rejected") val rejected: List<RejectedDto>? = null,
    @Json(name = "server_time") override val serverTime: String? = null,
    @Json(name = "config_version") override val configVersion: Int? = null,
    @Json(name = "error") override val error: String? = null,
) : V2Envelope
