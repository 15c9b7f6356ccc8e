package com.obletor.callertracker.data.remote

/** Trims an optional string; blank becomes null. */
internal fun nameOrNull(value: String?): String? = value?.trim()?. takeIf { it.isNotEmpty() }

/**
 * Builds a queue lead from a list row, or null if the id is missing or not positive,
 * or the phone is blank. Fields the row does not carry are left at their defaults.
 */
internal fun buildQueueLead(
    id: Long?,
    name: String?,
    phone: String?,
    campaign: String?,
    campaignId: Long?,
    ownerId: Long?,
    priority: Int?,
    language: String?,
    city: String?,
    attemptCount: Int?,
    lastAttemptAt: String?,
    nextActionAt: String?,
    lockedUntil: String?,
    status: String?,
    updatedAt: String?,
    heat: String? = null,
    heatReason: String? = null,
    slaDueAt: String? = null,
    slaBreached: Boolean? = null,
    isSample: Boolean? = null,
    phoneMasked: String? = null,
): LeadV2Dto? {
    val leadId = id ?: return null
    // A phone made only of spaces counts as missing. The kept phone is trimmed, so " 123 " becomes
    // "123".
    val trimmedPhone = nameOrNull(phone) ?: return null
    // Zero and negative ids return null as well. Any one failed check rejects the row, whatever
    // the order.
    if (leadId <= 0) return null
    return LeadV2Dto(
        id = leadId,
        name = name,
        phone = trimmedPhone,
        campaign = campaign,
        campaignId = campaignId,
        ownerId = ownerId,
        priority = priority,
        language = language,
        city = city,
        attemptCount = attemptCount,
        lastAttemptAt = lastAttemptAt,
        nextActionAt = nextActionAt,
        lockedUntil = lockedUntil,
        status = status,
        updatedAt = updatedAt,
        heat = heat,
        heatReason = heatReason,
        slaDueAt = slaDueAt,
        slaBreached = slaBreached,
        isSample = isSample,
        phoneMasked = phoneMasked,
    )
}

/**
 * Resolves an activity's channel from `meta["channel"]`, falling back to its type
 * (`whatsapp_opened` → whatsapp, …); only whatsapp, sms or email are returned.
 */
internal fun activityChannel(type: String?, meta: Map<String, Any?>?): String? {
    // A non-string channel is ignored. Case is folded, so " SMS " becomes "sms".
    val fromMeta = (meta?.get("channel") as? String)?.let(::nameOrNull)?.lowercase()
    val fromType = when (type) {
        "whatsapp_opened" -> "whatsapp"
        "sms_opened" -> "sms"
        "email_opened" -> "email"
        else -> null
    }
    // The type fallback is used only when meta gives no channel. A meta value like "fax" yields
    // null even for a whatsapp_opened type.
    return (fromMeta ?: fromType)?.takeIf { it == "whatsapp" || it == "sms" || it == "email" }
}

/** Reads a trimmed, non-blank string from `meta[key]`, cut to at most [max] characters. */
internal fun activityText(meta: Map<String, Any?>?, key: String, max: Int): String? =
    (meta?.get(key) as? String)?.let(::nameOrNull)?.let { if (it.length > max) it.take(max) else it }
