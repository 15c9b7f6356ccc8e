/*
 * Carries a list of caller event DTOs as the JSON object's events array.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EventsRequest(
    @Json(name = "events") val events: List<CallerEventDto>,
)
