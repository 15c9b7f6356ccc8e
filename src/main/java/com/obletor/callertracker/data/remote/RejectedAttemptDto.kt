package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A single rejected attempt. `reason` is a plain nullable String rather than
 * an enum, so any value the server sends deserializes without error.
 */
@JsonClass(generateAdapter = true)
data class RejectedAttemptDto(
    @Json(name = "uuid") val uuid: String,
    @Json(name = "reason") val reason: String?,
)
