/*
 * Holds a quick-pick label and minute offset; isUsable accepts only a non-null offset of zero or
 * more.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QuickPickDto(
    @Json(name = "label") val label: String? = null,
    @Json(name = "offset_min") val offsetMin: Int? = null
) {
    val isUsable: Boolean get() = offsetMin != null && offsetMin >= 0
}
