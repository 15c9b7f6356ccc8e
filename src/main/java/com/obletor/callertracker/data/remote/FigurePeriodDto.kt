package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Visit, dealer, order and unit totals for one period. */
@JsonClass(generateAdapter = true)
data class FigurePeriodDto(
    @Json(name = "visits_planned") val visitsPlanned: Int = 0,
    @Json(name = "visits_done") val visitsDone: Int = 0,
    @Json(name = "dealers") val dealers: Int = 0,
    @Json(name = "orders") val orders: Int = 0,
    @Json(name = "units") val units: Int = 0,
)
