/*
 * Models the queue endpoint's response envelope, mapping the server's snake_case keys onto
 * V2Envelope fields and list properties, and derives an effective queue from whichever entry list
 * was sent.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * An empty queueRaw still wins over leads, because the elvis operator falls back only when the
 * value is null.
 */
@JsonClass(generateAdapter = true)
data class QueueResponse(
    @Json(name = "ok") override val ok: Boolean,
    @Json(name = "server_time") override val serverTime: String? = null,
    @Json(name = "config_version") override val configVersion: Int? = null,
    @Json(name = "leads") val leads: List<QueueEntryDto>? = null,
    @Json(name = "queue") val queueRaw: List<QueueEntryDto>? = null,
    @Json(name = "buckets") val buckets: List<QueueBucketCountDto>? = null,
    @Json(name = "count") val count: Int? = null,
    @Json(name = "has_more") val hasMore: Boolean? = null,
    @Json(name = "error") override val error: String? = null,
    // Cola efectiva: queueRaw o, si falta, leads; solo entradas con leadId > 0.
    @Json(ignore = true) val queue: List<QueueEntryDto>? =
        (queueRaw ?: leads)?.filter { it.leadId > 0 },
) : V2Envelope
