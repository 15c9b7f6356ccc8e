/*
 * JSON shape of one notification record; every property is nullable and defaults to null, so any
 * key may be absent or null.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Keys are snake_case on the wire, for example lead_id maps to leadId.
 */
@JsonClass(generateAdapter = true)
data class NotificationDto(
    @param:Json(name = "uuid") val uuid: String? = null,
    @param:Json(name = "id") val id: Long? = null,
    @param:Json(name = "type") val type: String? = null,
    @param:Json(name = "title") val title: String? = null,
    @param:Json(name = "body") val body: String? = null,
    @param:Json(name = "lead_id") val leadId: Long? = null,
    @param:Json(name = "followup_uuid") val followupUuid: String? = null,
    @param:Json(name = "created_at") val createdAt: String? = null,
    @param:Json(name = "read_at") val readAt: String? = null,
    @param:Json(name = "updated_at") val updatedAt: String? = null,
)
