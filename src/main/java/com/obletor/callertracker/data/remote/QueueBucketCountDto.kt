/*
 * Holds one queue bucket's number, optional label and count, with both numbers defaulting to 0.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QueueBucketCountDto(
    @Json(name = "bucket") val bucket: Int = 0,
    @Json(name = "label") val label: String? = null,
    @Json(name = "count") val count: Int = 0,
)
