/*
 * Moshi-mapped call attempt with snake_case JSON keys; notes is the only nullable, defaulted
 * field, so the other six carry no fallback.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AttemptDto(
    @Json(name = "uuid")         val uuid: String,
    @Json(name = "lead_id")      val leadId: Long,
    @Json(name = "started_at")   val startedAt: String,
    @Json(name = "duration_sec") val durationSec: Int,
    @Json(name = "call_type")    val callType: String,
    @Json(name = "disposition")  val disposition: String,
    @Json(name = "notes")        val notes: String? = null,
)
