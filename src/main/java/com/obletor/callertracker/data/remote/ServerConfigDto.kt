/*
 * Describes the server's configuration payload for Moshi, mapping snake_case JSON keys to Kotlin
 * properties. Every property has a default, so any key missing from the JSON keeps that default.
 * The campaigns property is not read from JSON: it is computed from campaignsRaw, keeping only the
 * entries whose hasIdentity is true.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi builds an adapter for this class. The campaigns default is evaluated only when no
 * campaigns value is passed, so copy(campaignsRaw = x) keeps the previous filtered list instead of
 * filtering x.
 */
@JsonClass(generateAdapter = true)
data class ServerConfigDto(
    @Json(name = "config_version")   val configVersion: Int = 0,
    @Json(name = "daily_target")     val dailyTarget: Int? = null,
    @Json(name = "shift_start")      val shiftStart: String? = null,
    @Json(name = "shift_end")        val shiftEnd: String? = null,
    // Raw wire list; consumers read the filtered [campaigns].
    @Json(name = "campaigns")        val campaignsRaw: List<CampaignDto>? = null,
    @Json(name = "note_templates")   val noteTemplates: List<NoteTemplateDto>? = null,
    @Json(name = "dispositions")     val dispositions: List<DispositionDto>? = null,
    @Json(name = "call_types")       val callTypes: List<String>? = null,
    @Json(name = "lead_statuses")    val leadStatuses: List<String>? = null,
    @Json(name = "followup_statuses")val followupStatuses: List<String>? = null,
    @Json(name = "pack")             val pack: PackDto? = null,
    @Json(name = "calendar")         val calendar: CalendarDto? = null,
    @Json(name = "dead_man_days")    val deadManDays: Int? = null,
    @Json(name = "talk_target_min")  val talkTargetMin: Int? = null,
    /** Entries of [campaignsRaw] that have an identity; not read from or written to JSON. */
    @Json(ignore = true)             val campaigns: List<CampaignDto>? = campaignsRaw?.filter { it.hasIdentity },
)
