/*
 * Pairs a required uuid with an optional reason that defaults to null when absent.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RejectedDto(
    @Json(name = "uuid") val uuid: String,
    @Json(name = "reason") val reason: String? = null,
)
