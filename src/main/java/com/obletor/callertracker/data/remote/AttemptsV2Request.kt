/*
 * Request body carrying the attempts list under the JSON key "attempts".
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AttemptsV2Request(
    @Json(name = "attempts") val attempts: List<AttemptV2Dto>
)
