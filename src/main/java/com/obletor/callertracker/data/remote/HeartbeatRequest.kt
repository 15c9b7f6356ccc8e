/*
 * Request body for a heartbeat, carrying the same ten fields and JSON keys as HeartbeatDto. Every
 * field is nullable and defaults to null, so any subset can be built and sent.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartbeatRequest(
    @Json(name = "uuid") val uuid: String? = null,
    @Json(name = "at") val at: String? = null,
    @Json(name = "monitoring_active") val monitoringActive: Boolean? = null,
    @Json(name = "battery_optimised") val batteryOptimised: Boolean? = null,
    @Json(name = "exact_alarms_allowed") val exactAlarmsAllowed: Boolean? = null,
    @Json(name = "pending_count") val pendingCount: Int? = null,
    @Json(name = "app_version") val appVersion: String? = null,
    @Json(name = "device_model") val deviceModel: String? = null,
    @Json(name = "network_type") val networkType: String? = null,
    @Json(name = "fcm_token") val fcmToken: String? = null,
) {
    /**
     * A null sample gives a request with every field null; otherwise each field is copied across
     * unchanged. The List constructor passes lastOrNull here, so an empty list also ends in the
     * all-null request.
     */
    constructor(sample: HeartbeatDto?) : this(
        sample?.uuid,
        sample?.at,
        sample?.monitoringActive,
        sample?.batteryOptimised,
        sample?.exactAlarmsAllowed,
        sample?.pendingCount,
        sample?.appVersion,
        sample?.deviceModel,
        sample?.networkType,
        sample?.fcmToken
    )

    // Built from the most recent heartbeat in the list.
    constructor(heartbeats: List<HeartbeatDto>) : this(heartbeats.lastOrNull())
}
