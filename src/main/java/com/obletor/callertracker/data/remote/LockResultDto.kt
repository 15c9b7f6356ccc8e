package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Per-lead entry inside a [LockResponse]'s `results` array.
 */
@JsonClass(generateAdapter = true)
data class LockResultDto(
    @Json(name = "uuid") val uuid: String? = null,
    @Json(name = "status") val status: String? = null,
    @Json(name = "lead_id") val leadId: Long? = null,
    @Json(name = "action") val action: String? = null,
    @Json(name = "locked_until") val lockedUntil: String? = null,
    @Json(name = "expires_in_sec") val expiresInSec: Int? = null,
    @Json(name = "renewed") val renewed: Boolean? = null,
    @Json(name = "released") val released: Boolean? = null,
    @Json(name = "reason") val reason: String? = null
)
