/*
 * Parses a backend pack document with Moshi and builds cleaned views when it is constructed:
 * terminology entries are trimmed, and those with a blank key or value are dropped; outcome
 * reasons go through cleanReasons; campaign reason maps are dropped when the campaign code is
 * blank or nothing is left after cleaning. reasonsFor picks the campaign's map, falls back to the
 * default reasons, then looks up the disposition, while typedFieldsFor filters the raw typed field
 * list.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Pack document from the backend. The raw fields are what is parsed; the
 * ignored fields hold trimmed views with blank entries dropped.
 */
@JsonClass(generateAdapter = true)
data class PackDto(
    @Json(name = "code") val code: String? = null,
    @Json(name = "name") val name: String? = null,
    @Json(name = "version") val version: Int? = null,
    @Json(name = "terminology") val terminologyRaw: Map<String, String>? = null,
    @Json(name = "outcome_reasons") val outcomeReasonsRaw: Map<String, List<OutcomeReasonDto>>? = null,
    @Json(name = "quick_picks") val quickPicks: List<QuickPickDto>? = null,
    @Json(name = "typed_fields") val typedFields: List<TypedFieldDto>? = null,
    @Json(name = "conversion") val conversion: ConversionDto? = null,
    // Per-campaign outcome reason variants, keyed by campaign code.
    @Json(name = "outcome_reasons_by_campaign") val outcomeReasonsByCampaignRaw: Map<String, Map<String, List<OutcomeReasonDto>>>? = null,

    @Json(ignore = true) val terminology: Map<String, String> =
        (terminologyRaw ?: emptyMap())
            .entries
            .mapNotNull { (key, value) ->
                val cleanKey = key.trim()
                // Values may still be null when the JSON carries explicit nulls.
                val cleanValue = (value as String?)?.trim()

                /**
                 * Whitespace-only parts drop the entry, so " " to "x" is skipped while " a " to "
                 * b " becomes "a" to "b"; if two keys trim to the same text, toMap keeps the later
                 * one.
                 */
                if (cleanKey.isEmpty() || cleanValue.isNullOrEmpty()) {
                    null
                } else {
                    cleanKey to cleanValue
                }
            }
            .toMap(),
    @Json(ignore = true) val outcomeReasons: Map<String, List<OutcomeReasonDto>> = cleanReasons(outcomeReasonsRaw),
    @Json(ignore = true) val outcomeReasonsByCampaign: Map<String, Map<String, List<OutcomeReasonDto>>> =
        (outcomeReasonsByCampaignRaw ?: emptyMap())
            .entries
            .mapNotNull { (campaign, reasons) ->
                val cleanCampaign = campaign.trim()
                val cleanReasons = cleanReasons(reasons)

                if (cleanCampaign.isEmpty() || cleanReasons.isEmpty()) {
                    null
                } else {
                    cleanCampaign to cleanReasons
                }
            }
            .toMap(),
) {
    fun reasonsForCampaign(campaign: String?): Map<String, List<OutcomeReasonDto>> {
        val code = campaign?.trim().orEmpty()
        // A null or blank campaign goes straight to the default reasons.
        if (code.isEmpty()) return outcomeReasons
        // An unknown campaign also falls back to the defaults instead of yielding an empty map.
        return outcomeReasonsByCampaign[code] ?: outcomeReasons
    }

    fun reasonsFor(
        disposition: String?,
        campaign: String? = null,
    ): List<OutcomeReasonDto> {
        if (disposition == null) return emptyList()
        // The disposition is used as given, without trimming.
        return reasonsForCampaign(campaign)[disposition].orEmpty()
    }

    fun typedFieldsFor(disposition: String?): List<TypedFieldDto> {
        if (disposition == null) return emptyList()

        // A field is kept only when hasKey is true and its requiredFor list contains the
        // disposition; a null requiredFor excludes the field.
        return typedFields.orEmpty()
            .filter { field ->
                field.hasKey && field.requiredFor.orEmpty().contains(disposition)
            }
    }
}
