/*
 * Request body carrying a batch of attempts under the JSON key attempts.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AttemptsRequest(
  @Json(name = "attempts") val attempts: List<AttemptDto>,
)
