package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One row of the dialer call queue as sent by the backend.
 *
 * The `@Json(ignore = true)` properties are never read from JSON. Their
 * defaults are derived from the raw fields above them.
 */
@JsonClass(generateAdapter = true)
data class QueueEntryDto(
    @Json(name = "id") val id: Long? = null,
    @Json(name = "lead_id") val leadIdRaw: Long? = null,
    @Json(name = "bucket") val bucketRaw: Int? = null,
    @Json(name = "bucket_label") val bucketLabel: String? = null,
    @Json(name = "position") val position: Int? = null,
    @Json(name = "reason") val reasonRaw: String? = null,
    @Json(name = "callable_reason") val callableReason: String? = null,
    @Json(name = "due_at") val dueAt: String? = null,
    /** Callability block for the row's lead. */
    @Json(name = "callable") val callableRaw: CallableDto? = null,

    /** Full lead record embedded in the row, when present. */
    @Json(name = "lead") val leadRaw: LeadV2Dto? = null,

    // ── Flat lead fields ───────────────────────────────────────────────
    // Used to build the lead when the row carries no embedded "lead".
    @Json(name = "name") val name: String? = null,
    @Json(name = "phone") val phone: String? = null,
    @Json(name = "campaign") val campaign: String? = null,
    @Json(name = "campaign_id") val campaignId: Long? = null,
    @Json(name = "status") val status: String? = null,
    @Json(name = "priority") val priority: Int? = null,
    @Json(name = "language") val language: String? = null,
    @Json(name = "city") val city: String? = null,
    @Json(name = "attempt_count") val attemptCount: Int? = null,
    @Json(name = "owner_id") val ownerId: Long? = null,
    @Json(name = "last_attempt_at") val lastAttemptAt: String? = null,
    @Json(name = "next_action_at") val nextActionAt: String? = null,
    @Json(name = "locked_until") val lockedUntil: String? = null,
    @Json(name = "updated_at") val updatedAt: String? = null,
    @Json(name = "heat") val heat: String? = null,
    @Json(name = "heat_reason") val heatReason: String? = null,
    @Json(name = "sla_due_at") val slaDueAt: String? = null,
    @Json(name = "sla_breached") val slaBreached: Boolean? = null,
    @Json(name = "is_sample") val isSample: Boolean? = null,
    @Json(name = "phone_masked") val phoneMasked: String? = null,

    // ── Derived, never serialized ──────────────────────────────────────
    @Json(ignore = true) val leadId: Long = leadIdRaw ?: id ?: 0L,
    @Json(ignore = true) val bucket: Int = bucketRaw ?: 0,

    /** Queue reason; falls back to the bucket label. */
    @Json(ignore = true) val reason: String? =
        nameOrNull(reasonRaw) ?: nameOrNull(bucketLabel),

    /** Callability block; takes its reason from the flat callable_reason when it has none. */
    @Json(ignore = true) val callable: CallableDto? = callableRaw?.let { c ->
        val reason = nameOrNull(callableReason)?.takeIf { it != "ok" }
        // The block's own reason always wins; the flat callable_reason only fills a null one, and
        // a flat "ok" is never copied in. For example, a block with no reason and callable_reason
        // "quota" becomes a copy with reason "quota", while callable_reason "ok" leaves the reason
        // null. In every other case the parsed block itself is returned, not a copy. A missing
        // "callable" block stays null even when callable_reason is set.
        if (c.reason == null && reason != null) c.copy(reason = reason) else c
    },

    /** The embedded lead, or one built from the flat row fields. */
    @Json(ignore = true) val lead: LeadV2Dto? = leadRaw ?: buildQueueLead(
        leadIdRaw ?: id,
        name,
        phone,
        campaign,
        campaignId,
        ownerId,
        priority,
        language,
        city,
        attemptCount,
        lastAttemptAt,
        nextActionAt,
        lockedUntil,
        status,
        updatedAt,
        heat,
        heatReason,
        slaDueAt,
        slaBreached,
        isSample,
        phoneMasked,
    ),
)
