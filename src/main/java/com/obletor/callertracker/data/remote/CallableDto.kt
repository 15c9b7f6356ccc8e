/*
 * Holds whether a call is permitted, defaulting to allowed, plus optional reason, callable_after
 * and message strings.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CallableDto(
    @Json(name = "allowed") val allowed: Boolean = true,
    @Json(name = "reason") val reason: String? = null,
    @Json(name = "callable_after") val callableAfter: String? = null,
    @Json(name = "message") val message: String? = null
)
