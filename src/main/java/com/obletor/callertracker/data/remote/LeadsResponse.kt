/*
 * Models the server's leads-list reply: a required ok flag plus an optional server time, lead list
 * and error, each defaulting to null.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LeadsResponse(
    @Json(name = "ok") override val ok: Boolean,
    @Json(name = "server_time") val serverTime: String? = null,
    @Json(name = "leads") val leads: List<LeadDto>? = null,
    @Json(name = "error") override val error: String? = null,
) : ApiEnvelope
