/*
 * Maps a JSON object onto properties where only id is required and non-null; the seven other keys
 * are nullable and default to null when absent.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NoteTemplateDto(
    @Json(name = "id")          val id: Long,
    @Json(name = "label")       val label: String? = null,
    @Json(name = "body")        val body: String? = null,
    @Json(name = "disposition") val disposition: String? = null,
    @Json(name = "campaign_id") val campaignId: Long? = null,
    @Json(name = "sort_order")  val sortOrder: Int? = null,
    @Json(name = "active")      val active: Boolean? = null,
    @Json(name = "updated_at")  val updatedAt: String? = null,
)
