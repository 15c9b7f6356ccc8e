/*
 * Holds one conversion option keyed by snake_case JSON names; every field is nullable and defaults
 * to null when its key is absent.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConversionDto(
    @Json(name = "label") val label: String? = null,
    @Json(name = "needs_date") val needsDate: Boolean? = null,
    @Json(name = "carries_amount") val carriesAmount: Boolean? = null,
    @Json(name = "second_step") val secondStep: String? = null,
)
