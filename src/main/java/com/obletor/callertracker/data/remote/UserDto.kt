/*
 * Holds one user record decoded from snake_case JSON; only id is non-null, and every property
 * except id, name and username defaults to null when its key is absent.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserDto(
    @Json(name = "id") val id: Long,
    @Json(name = "name") val name: String?,
    @Json(name = "username") val username: String?,
    @Json(name = "role") val role: String? = null,
    @Json(name = "daily_target") val dailyTarget: Int? = null,
    @Json(name = "max_open_leads") val maxOpenLeads: Int? = null,
    @Json(name = "languages") val languages: List<String>? = null,
    @Json(name = "shift_start") val shiftStart: String? = null,
    @Json(name = "shift_end") val shiftEnd: String? = null,
    @Json(name = "number_policy") val numberPolicy: String? = null,
    @Json(name = "talk_target_min") val talkTargetMin: Int? = null,
)
