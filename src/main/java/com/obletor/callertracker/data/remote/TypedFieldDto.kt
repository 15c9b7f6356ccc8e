package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** A named, typed field with optional choices and conditional requiredness. */
@JsonClass(generateAdapter = true)
data class TypedFieldDto(
    @Json(name = "key") val key: String? = null,
    @Json(name = "label") val label: String? = null,
    @Json(name = "type") val type: String? = null,
    /** choices offered for this field */
    @Json(name = "choices") val choices: List<String>? = null,
    /** statuses for which this field is required */
    @Json(name = "required_for") val requiredFor: List<String>? = null,
) {
    /**
     * True only when key has a non-whitespace character, so null, empty and blank keys all give
     * false.
     */
    val hasKey: Boolean get() = !key.isNullOrBlank()
}
