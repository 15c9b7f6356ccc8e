package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Server-side aggregate of the recorded attempts: counts, first and last
 * attempt times and the last disposition.
 */
@JsonClass(generateAdapter = true)
data class AttemptSummaryDto(
    @Json(name = "total") val total: Int? = null,
    @Json(name = "connected") val connected: Int? = null,
    @Json(name = "first_attempt_at") val firstAttemptAt: String? = null,
    @Json(name = "last_attempt_at") val lastAttemptAt: String? = null,
    @Json(name = "last_disposition") val lastDisposition: String? = null,
)
