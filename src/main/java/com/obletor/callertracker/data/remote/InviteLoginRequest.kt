/*
 * Request body carrying an invite token and device details, mapped by Moshi to snake_case JSON
 * keys; only the token and device id are required.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InviteLoginRequest(
    @Json(name = "invite_token") val inviteToken: String,
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "device_model") val deviceModel: String? = null,
    @Json(name = "app_version") val appVersion: String? = null,
    @Json(name = "fcm_token") val fcmToken: String? = null,
)
