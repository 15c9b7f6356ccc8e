/*
 * Moshi-mapped JSON object holding three Int fields, rank, of and points, each defaulting to 0.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ArenaDto(
    @Json(name = "rank") val rank: Int = 0,
    @Json(name = "of") val of: Int = 0,
    @Json(name = "points") val points: Int = 0,
)
