/*
 * Login request with required credentials and four optional device and app details, each
 * defaulting to null under a snake_case JSON key.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginV2Request(
  @Json(name = "username") val username: String,
  @Json(name = "password") val password: String,
  @Json(name = "fcm_token") val fcmToken: String? = null,
  @Json(name = "device_model") val deviceModel: String? = null,
  @Json(name = "app_version") val appVersion: String? = null,
  @Json(name = "os_version") val osVersion: String? = null,
)
