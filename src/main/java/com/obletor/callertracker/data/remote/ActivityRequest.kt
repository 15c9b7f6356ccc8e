package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Request body carrying a batch of [ActivityDto]s.
 */
@JsonClass(generateAdapter = true)
data class ActivityRequest(
    @Json(name = "activities") val activities: List<ActivityDto>,
)
