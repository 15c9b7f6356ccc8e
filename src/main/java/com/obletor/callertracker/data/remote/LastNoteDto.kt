/*
 * Holds a note's text, time, disposition and caller name as optional strings mapped by Moshi to
 * JSON keys, each defaulting to null.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LastNoteDto(
    @Json(name = "text") val text: String? = null,
    @Json(name = "at") val at: String? = null,
    @Json(name = "disposition") val disposition: String? = null,
    @Json(name = "caller_name") val callerName: String? = null,
)
