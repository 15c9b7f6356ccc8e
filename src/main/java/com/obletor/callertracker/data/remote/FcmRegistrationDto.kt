/*
 * Holds a registration result whose registered flag defaults to false and whose reason defaults to
 * null.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FcmRegistrationDto(
    @Json(name = "registered") val registered: Boolean = false,
    @Json(name = "reason") val reason: String? = null,
)
