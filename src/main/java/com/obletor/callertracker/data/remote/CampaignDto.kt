/*
 * Holds campaign settings read from snake_case JSON keys, with every field optional. id is never
 * read from JSON; it is derived from idRaw at construction. hasIdentity and the resolved window
 * getters turn the raw fields into values callers can use directly.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CampaignDto(
    @Json(name = "id") val idRaw: Long? = null,
    @Json(name = "code") val code: String? = null,
    @Json(name = "name") val name: String? = null,
    @Json(name = "description") val description: String? = null,
    @Json(name = "script") val script: String? = null,
    @Json(name = "call_window_start") val callWindowStart: String? = null,
    @Json(name = "call_window_end") val callWindowEnd: String? = null,
    @Json(name = "window_start") val windowStart: String? = null,
    @Json(name = "window_end") val windowEnd: String? = null,
    @Json(name = "timezone") val timezone: String? = null,
    @Json(name = "max_attempts") val maxAttempts: Int? = null,
    @Json(name = "cooldown_minutes") val cooldownMinutes: Int? = null,
    @Json(name = "active") val active: Boolean? = null,
    @Json(name = "updated_at") val updatedAt: String? = null,
    @Json(ignore = true) val id: Long = idRaw ?: 0L,
) {
    /**
     * For example, a null idRaw gives id 0 and false, and an idRaw of -4 gives id -4 and still
     * false, so only a positive id counts.
     */
    val hasIdentity: Boolean get() = (idRaw ?: 0L) > 0L

    /** Prefers the call window fields, falling back to the plain window fields; blank values count as missing. */
    val resolvedWindowStart: String? get() = callWindowStart?.trim()?.takeIf { it.isNotEmpty() }
        ?: windowStart?.trim()?.takeIf { it.isNotEmpty() }
    /**
     * The end is resolved separately from the start, so the start may come from call_window_start
     * while the end comes from window_end; for example, callWindowEnd "  " with windowEnd "18:00"
     * gives "18:00".
     */
    val resolvedWindowEnd: String? get() = callWindowEnd?.trim()?.takeIf { it.isNotEmpty() }
        ?: windowEnd?.trim()?.takeIf { it.isNotEmpty() }
}
