/*
 * Carries identifiers of deleted records grouped by kind: leads, note templates and campaigns use
 * Long ids, while followups, notifications and attempts use String ids; an absent list is null.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeletedIdsDto(
    @Json(name = "leads") val leads: List<Long>? = null,
    @Json(name = "followups") val followups: List<String>? = null,
    @Json(name = "notifications") val notifications: List<String>? = null,
    @Json(name = "note_templates") val noteTemplates: List<Long>? = null,
    @Json(name = "campaigns") val campaigns: List<Long>? = null,
    @Json(name = "attempts") val attempts: List<String>? = null,
)
