/*
 * Holds one lead record as decoded from JSON by a Moshi-generated adapter, which maps each
 * snake_case key to a nullable property (only id and phone are required). A few normalized
 * properties are derived from the raw ones through constructor defaults, so callers can read one
 * field for custom data and a split owner lock.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Derived defaults run in parameter order, so raw fields must stay declared above them. A copy()
 * that changes custom or lockedByRaw keeps the old derived values. For example, a locked_by of "
 * 42 " gives lockedById 42, and a raw fallback that parses as a Long never becomes lockedBy.
 */
@JsonClass(generateAdapter = true)
data class LeadV2Dto(
    @Json(name = "id") val id: Long,
    @Json(name = "name") val name: String? = null,
    @Json(name = "phone") val phone: String,
    @Json(name = "campaign") val campaign: String? = null,
    @Json(name = "campaign_id") val campaignId: Long? = null,
    @Json(name = "owner_id") val ownerId: Long? = null,
    @Json(name = "priority") val priority: Int? = null,
    @Json(name = "language") val language: String? = null,
    @Json(name = "city") val city: String? = null,
    @Json(name = "attempt_count") val attemptCount: Int? = null,
    @Json(name = "last_attempt_at") val lastAttemptAt: String? = null,
    @Json(name = "next_action_at") val nextActionAt: String? = null,
    @Json(name = "locked_by") val lockedByRaw: String? = null,
    @Json(name = "locked_by_name") val lockedByName: String? = null,
    @Json(name = "locked_until") val lockedUntil: String? = null,
    @Json(name = "status") val status: String? = null,
    @Json(name = "custom") val custom: Map<String, Any?>? = null,
    @Json(name = "custom_fields") val customFieldsRaw: Map<String, Any?>? = null,
    @Json(name = "updated_at") val updatedAt: String? = null,
    @Json(name = "heat") val heat: String? = null,
    @Json(name = "heat_reason") val heatReason: String? = null,
    @Json(name = "sla_due_at") val slaDueAt: String? = null,
    @Json(name = "sla_breached") val slaBreached: Boolean? = null,
    @Json(name = "is_sample") val isSample: Boolean? = null,
    @Json(name = "phone_masked") val phoneMasked: String? = null,
    @Json(name = "state") val state: String? = null,
    @Json(name = "final_status") val finalStatus: String? = null,

    // Normalized fields (ignored by Moshi; derived through default values)
    // prefer "custom", else "custom_fields"
    @Json(ignore = true) val customFields: Map<String, Any?>? = custom ?: customFieldsRaw,
    @Json(ignore = true) val lockedById: Long? = lockedByRaw?.trim()?.toLongOrNull(),
    @Json(ignore = true) val lockedBy: String? = nameOrNull(lockedByName) ?: nameOrNull(lockedByRaw)?.takeIf { it.toLongOrNull() == null }
)
