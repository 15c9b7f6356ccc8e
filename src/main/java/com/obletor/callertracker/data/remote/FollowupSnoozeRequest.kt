/*
 * Wraps snooze entries in one request body under the JSON key snoozes.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FollowupSnoozeRequest(
    @Json(name = "snoozes") val followups: List<FollowupSnoozeDto>,
)
