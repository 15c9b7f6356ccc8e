/*
 * Reads the reply to a lock request from JSON and fills in three derived properties that hold the
 * lock holder, expiry and lead id. The raw fields keep the values as they were sent. Each derived
 * property then falls back to flat fields or to the first entry in results that carries the value,
 * so callers can read one property whatever shape the reply took.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi builds the adapter at compile time. Ignored properties need defaults, so the derived
 * values are default arguments computed from the earlier parameters.
 */
@JsonClass(generateAdapter = true)
data class LockResponse(
    @Json(name = "ok") override val ok: Boolean,
    @Json(name = "accepted") val accepted: List<String>? = null,
    @Json(name = "rejected") val rejected: List<RejectedDto>? = null,
    @Json(name = "lead_id") val leadIdRaw: Long? = null,
    @Json(name = "locked_until") val lockedUntilRaw: String? = null,
    @Json(name = "locked_by") val lockedByRaw: LockHolderDto? = null,
    @Json(name = "holder_id") val holderId: Long? = null,
    @Json(name = "holder_name") val holderName: String? = null,
    @Json(name = "retry_after_sec") val retryAfterSec: Int? = null,
    @Json(name = "results") val results: List<LockResultDto>? = null,
    @Json(name = "server_time") override val serverTime: String? = null,
    @Json(name = "config_version") override val configVersion: Int? = null,
    @Json(name = "error") override val error: String? = null,
    /** Lock holder; falls back to holder_id/holder_name fields. */
    @Json(ignore = true)
    val lockedBy: LockHolderDto? = lockedByRaw
        ?: if (holderId != null || nameOrNull(holderName) != null) {
            /**
             * For example, if holder_id is 42 and nameOrNull gives null, the holder gets id 42 and
             * no name.
             */
            LockHolderDto(holderId, nameOrNull(holderName))
        } else {
            // With no locked_by and neither flat field present, lockedBy stays null.
            null
        },
    /** Top-level locked_until, else first result with locked_until. */
    @Json(ignore = true)
    val lockedUntil: String? =
        lockedUntilRaw ?: results?.firstOrNull { it.lockedUntil != null }?.lockedUntil,
    /** Top-level lead_id, else first result lead_id. */
    @Json(ignore = true)
    val leadId: Long? =
        leadIdRaw ?: results?.firstOrNull { it.leadId != null }?.leadId
) : V2Envelope
