package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * `auth/login` response: alongside the standard [V2Envelope] fields
 * (`ok`/`server_time`/`config_version`/`error`) it carries the device API token,
 * the authenticated [user], the [config] snapshot, the FCM registration, and the
 * `wipe` signal.
 *
 * All payload fields are nullable, so a response that omits them still parses.
 */
@JsonClass(generateAdapter = true)
data class LoginV2Response(
    @Json(name = "ok") override val ok: Boolean,
    /** Device API token. */
    @Json(name = "token") val token: String? = null,
    @Json(name = "user") val user: UserDto? = null,
    @Json(name = "config") val config: ServerConfigDto? = null,
    @Json(name = "config_etag") val configEtag: String? = null,
    @Json(name = "fcm") val fcm: FcmRegistrationDto? = null,
    @Json(name = "wipe") val wipe: WipeDto? = null,
    @Json(name = "server_time") override val serverTime: String? = null,
    @Json(name = "config_version") override val configVersion: Int? = null,
    @Json(name = "error") override val error: String? = null,
) : V2Envelope
