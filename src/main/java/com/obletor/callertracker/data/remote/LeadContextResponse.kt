/*
 * Models the lead-context reply as a Moshi envelope. Raw JSON fields arrive as constructor
 * parameters, and the ignored parameters below derive cleaned custom fields, timeline, follow-up,
 * campaign and script from them through default expressions.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Default expressions can only read parameters declared before them, so the raw fields and lead
 * must stay above the derived ones.
 */
@JsonClass(generateAdapter = true)
data class LeadContextResponse(
    @Json(name = "ok") override val ok: Boolean,
    @Json(name = "server_time") override val serverTime: String? = null,
    @Json(name = "config_version") override val configVersion: Int? = null,
    @Json(name = "lead") val lead: LeadV2Dto? = null,
    @Json(name = "last_note") val lastNote: LastNoteDto? = null,
    @Json(name = "followup") val followupRaw: FollowupDto? = null,
    @Json(name = "attempt_summary") val attemptSummary: AttemptSummaryDto? = null,
    @Json(name = "best_time_to_reach") val bestTimeToReach: String? = null,
    @Json(name = "timeline") val timelineRaw: List<AttemptHistoryDto>? = null,
    @Json(name = "custom") val custom: Map<String, Any?>? = null,
    @Json(name = "custom_fields") val customFieldsRaw: Map<String, Any?>? = null,
    @Json(name = "campaign") val campaignRaw: CampaignDto? = null,
    @Json(name = "script") val scriptRaw: String? = null,
    @Json(name = "callable") val callable: CallableDto? = null,
    @Json(name = "error") override val error: String? = null,
    // Derived from the raw fields when not given explicitly.
    @Json(ignore = true) val customFields: Map<String, Any?>? = custom ?: customFieldsRaw,
    // Rows without a lead id inherit the id of the enclosing lead.
    @Json(ignore = true) val timeline: List<AttemptHistoryDto>? = timelineRaw?.map { row ->
        val rowLeadId = row.leadId
        /**
         * Any id of zero or below counts as missing: with lead id 42, a row with id 0 becomes 42,
         * while a row with id 5 stays 5.
         */
        if (rowLeadId > 0L) row else if (lead != null) row.copy(leadId = lead.id) else row
    },
    @Json(ignore = true) val followup: FollowupDto? = followupRaw?.let { raw ->
        val rawLeadId = raw.leadId
        // Same rule as the timeline; without a lead, the follow-up keeps its non-positive id.
        if (rawLeadId > 0L) {
            raw
        } else if (lead != null) {
            raw.copy(leadId = lead.id)
        } else {
            raw
        }
    },
    @Json(ignore = true) val campaign: CampaignDto? = campaignRaw?.takeIf { it.hasIdentity },
    @Json(ignore = true) val script: String? = nameOrNull(scriptRaw) ?: nameOrNull(campaignRaw?.script),
) : V2Envelope
