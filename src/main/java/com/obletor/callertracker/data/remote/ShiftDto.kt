/*
 * Holds a shift's start, end and weekly_off list for Moshi; each field is nullable and defaults to
 * null.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ShiftDto(
    @Json(name = "start") val start: String? = null,
    @Json(name = "end") val end: String? = null,
    @Json(name = "weekly_off") val weeklyOff: List<Int>? = null,
)
