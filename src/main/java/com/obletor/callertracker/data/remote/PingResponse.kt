/*
 * Holds the reply to a ping call: a required ok flag plus optional server time and error text.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PingResponse(
    @Json(name = "ok") override val ok: Boolean,
    @Json(name = "server_time") val serverTime: String? = null,
    @Json(name = "error") override val error: String? = null,
) : ApiEnvelope
