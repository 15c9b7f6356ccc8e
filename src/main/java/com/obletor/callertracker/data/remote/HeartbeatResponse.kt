/*
 * Holds a decoded heartbeat reply: a required ok flag plus optional fields that default to null
 * when absent, with ok, serverTime, configVersion and error also exposed through V2Envelope.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartbeatResponse(
  @Json(name = "ok") override val ok: Boolean,
  @Json(name = "accepted") val accepted: List<String>? = null,
  @Json(name = "fcm") val fcm: FcmRegistrationDto? = null,
  @Json(name = "user_id") val userId: Long? = null,
  @Json(name = "last_seen_at") val lastSeenAt: String? = null,
  @Json(name = "server_time") override val serverTime: String? = null,
  @Json(name = "config_version") override val configVersion: Int? = null,
  @Json(name = "error") override val error: String? = null,
) : V2Envelope
