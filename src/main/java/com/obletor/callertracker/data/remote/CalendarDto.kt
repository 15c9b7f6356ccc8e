/*
 * Moshi-mapped data holder for the JSON keys tz, shift and holidays, each optional and null when
 * absent.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CalendarDto(
    @Json(name = "tz") val tz: String? = null,
    @Json(name = "shift") val shift: ShiftDto? = null,
    @Json(name = "holidays") val holidays: List<String>? = null
)
