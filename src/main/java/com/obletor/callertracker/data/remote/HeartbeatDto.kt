/*
 * Status report for one device, keyed by uuid and a timestamp string, with monitoring state plus
 * optional battery, alarm, queue, version, model, network and token details.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * uuid, at and monitoring_active are required when reading. Each other field becomes null when its
 * key is missing.
 */
@JsonClass(generateAdapter = true)
data class HeartbeatDto(
    @Json(name = "uuid")               val uuid: String,
    @Json(name = "at")                 val at: String,
    @Json(name = "monitoring_active")  val monitoringActive: Boolean,
    @Json(name = "battery_optimised")  val batteryOptimised: Boolean? = null,
    @Json(name = "exact_alarms_allowed") val exactAlarmsAllowed: Boolean? = null,
    @Json(name = "pending_count")       val pendingCount: Int? = null,
    @Json(name = "app_version")        val appVersion: String? = null,
    @Json(name = "device_model")       val deviceModel: String? = null,
    @Json(name = "network_type")       val networkType: String? = null,
    @Json(name = "fcm_token")          val fcmToken: String? = null,
)
