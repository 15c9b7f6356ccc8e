package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only ok is required. accepted, rejected and error default to null when the response omits them.
 */
@JsonClass(generateAdapter = true)
data class AttemptsResponse(
  @Json(name = "ok") override val ok: Boolean,
  @Json(name = "accepted") val accepted: List<String>? = null,
  @Json(name = "rejected") val rejected: List<RejectedAttemptDto>? = null,
  // The envelope's error field, declared as an override to satisfy ApiEnvelope.
  @Json(name = "error") override val error: String? = null,
) : ApiEnvelope
