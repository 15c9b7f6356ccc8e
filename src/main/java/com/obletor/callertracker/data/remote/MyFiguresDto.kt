/*
 * Maps a JSON object with keys today, month, as_of and arena onto four nullable properties, each
 * null when its key is absent.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MyFiguresDto(
    @Json(name = "today") val today: FigurePeriodDto? = null,
    @Json(name = "month") val month: FigurePeriodDto? = null,
    @Json(name = "as_of") val asOf: String? = null,
    @Json(name = "arena") val arena: ArenaDto? = null,
)
