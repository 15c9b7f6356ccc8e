/*
 * Carries one caller event with required uuid, type and at strings, plus an optional free-form
 * payload map that defaults to null.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CallerEventDto(
    @Json(name = "uuid") val uuid: String,
    @Json(name = "type") val type: String,
    @Json(name = "at") val at: String,
    @Json(name = "payload") val payload: Map<String, Any?>? = null
)
