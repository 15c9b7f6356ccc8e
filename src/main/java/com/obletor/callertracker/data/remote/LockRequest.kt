package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Request body for the lock endpoint.
 */
@JsonClass(generateAdapter = true)
data class LockRequest(
    @Json(name = "lead_id") val leadId: Long,
    @Json(name = "action") val action: String,
    @Json(name = "ttl_sec") val ttlSec: Int? = null,
    @Json(name = "uuid") val uuid: String? = null,
)
