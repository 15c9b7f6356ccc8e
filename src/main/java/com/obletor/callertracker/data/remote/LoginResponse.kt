/*
 * Login reply body that supplies ApiEnvelope's ok and error; ok is required, while token, user and
 * error default to null.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginResponse(
  @Json(name = "ok") override val ok: Boolean,
  @Json(name = "token") val token: String? = null,
  @Json(name = "user") val user: UserDto? = null,
  @Json(name = "error") override val error: String? = null,
) : ApiEnvelope
