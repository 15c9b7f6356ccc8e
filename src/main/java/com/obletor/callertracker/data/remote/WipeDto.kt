/*
 * Holds an optional wipe flag and reason; isArmed is true only when armed is exactly true.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WipeDto(
    @Json(name = "armed") val armed: Boolean? = null,
    @Json(name = "reason") val reason: String? = null,
) {
    val isArmed: Boolean get() = armed == true
}
