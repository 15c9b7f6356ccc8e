/*
 * Carries an API failure reply, implementing the shared ApiEnvelope ok and error fields and adding
 * data about required updates.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ErrorResponse(
    @Json(name = "ok") override val ok: Boolean = false,
    @Json(name = "error") override val error: String? = null,
    @Json(name = "update_required") val updateRequired: Boolean? = null,
    @Json(name = "download_url") val downloadUrl: String? = null,
    @Json(name = "min_version") val minVersion: String? = null,
) : ApiEnvelope
