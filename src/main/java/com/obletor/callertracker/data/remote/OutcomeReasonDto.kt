package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Outcome reason entry. `default_followup_offset_min` is an optional
 * default follow-up offset.
 */
@JsonClass(generateAdapter = true)
data class OutcomeReasonDto(
    @Json(name = "code") val code: String? = null,
    @Json(name = "label") val label: String? = null,
    @Json(name = "default_followup_offset_min") val defaultFollowupOffsetMin: Int? = null,
) {
    /**
     * This is false for null, empty and whitespace-only codes.
     */
    val hasCode: Boolean get() = !code.isNullOrBlank()

    /**
     * Display string. Preference order:
     *   1. The trimmed `label`, if it isn't blank.
     *   2. `code` as a fallback, or an empty string.
     */
    val displayLabel: String
        get() {
            if (!label.isNullOrBlank()) return label.trim()
            // Unlike label, code is returned untrimmed. For example, label "  " with code " X "
            // gives " X ".
            return code.orEmpty()
        }
}
