/*
 * Describes a sync reply as Moshi decodes it, carrying the shared envelope fields (ok, server
 * time, config version, error) alongside optional lists and blocks of synced data.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi's generated adapter fills each field from its JSON key; only ok lacks a default, so any
 * other key may be absent and then stays null. Since campaigns is computed in the constructor, it
 * is null whenever campaignsRaw is null, and empty when no raw campaign has an identity.
 */
@JsonClass(generateAdapter = true)
data class SyncResponse(
    @Json(name = "ok") override val ok: Boolean,
    @Json(name = "server_time") override val serverTime: String? = null,
    @Json(name = "config_version") override val configVersion: Int? = null,
    @Json(name = "leads") val leads: List<LeadV2Dto>? = null,
    @Json(name = "followups") val followups: List<FollowupDto>? = null,
    @Json(name = "notifications") val notifications: List<NotificationDto>? = null,
    @Json(name = "note_templates") val noteTemplates: List<NoteTemplateDto>? = null,
    @Json(name = "campaigns") val campaignsRaw: List<CampaignDto>? = null,
    @Json(name = "attempts") val attempts: List<AttemptHistoryDto>? = null,
    @Json(name = "deleted_ids") val deletedIds: DeletedIdsDto? = null,
    @Json(name = "pack") val pack: PackDto? = null,
    @Json(name = "calendar") val calendar: CalendarDto? = null,
    @Json(name = "wipe") val wipe: WipeDto? = null,
    @Json(name = "dead_man_days") val deadManDays: Int? = null,
    @Json(name = "my_figures") val myFigures: MyFiguresDto? = null,
    @Json(name = "talk_target_min") val talkTargetMin: Int? = null,
    @Json(name = "error") override val error: String? = null,
    // Not read from JSON; defaults to the raw campaigns that carry an identity.
    @Json(ignore = true) val campaigns: List<CampaignDto>? = campaignsRaw?.filter { it.hasIdentity }
) : V2Envelope
