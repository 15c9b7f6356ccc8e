/*
 * Response to a snooze request; only "ok" is required, and every other field falls back to null
 * when its key is absent.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The overridden properties fill in the V2Envelope contract shared by other responses.
 */
@JsonClass(generateAdapter = true)
data class FollowupSnoozeResponse(
    @Json(name = "ok") override val ok: Boolean,
    @Json(name = "accepted") val accepted: List<String>? = null,
    @Json(name = "rejected") val rejected: List<RejectedDto>? = null,
    @Json(name = "server_time") override val serverTime: String? = null,
    @Json(name = "config_version") override val configVersion: Int? = null,
    @Json(name = "error") override val error: String? = null,
) : V2Envelope
