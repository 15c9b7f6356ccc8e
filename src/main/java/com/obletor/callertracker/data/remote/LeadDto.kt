/*
 * Describes one lead as JSON with a required id and phone, a nullable name, and campaign
 * defaulting to null.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LeadDto(
    @Json(name = "id")
    val id: Long,
    @Json(name = "name")
    val name: String?,
    @Json(name = "phone")
    val phone: String,
    @Json(name = "campaign")
    val campaign: String? = null
)
