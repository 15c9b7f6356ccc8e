/*
 * Holds one disposition read from JSON, with every property nullable and defaulting to null so
 * that missing keys still parse. resolvedValue picks the identifier to use for it.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DispositionDto(
    @Json(name = "value") val value: String? = null,
    @Json(name = "code") val code: String? = null,
    @Json(name = "label") val label: String? = null,
    @Json(name = "requires_note") val requiresNote: Boolean? = null,
    @Json(name = "requires_followup") val requiresFollowup: Boolean? = null,
    @Json(name = "lead_status") val leadStatus: String? = null,
    @Json(name = "terminal") val terminal: Boolean? = null,
    @Json(name = "sort_order") val sortOrder: Int? = null,
) {
    /**
     * It trims value and falls back to the trimmed code when value is null or blank, so value "  "
     * with code " X " gives "X", and it returns null when both are empty.
     */
    val resolvedValue: String?
        get() = value?.trim()?.takeIf { it.isNotEmpty() }
            ?: code?.trim()?.takeIf { it.isNotEmpty() }
}
