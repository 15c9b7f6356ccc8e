/*
 * Request body that carries NotificationReadDto entries as an array under "notifications".
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NotificationsReadRequest(
    @param:Json(name = "notifications") val notifications: List<NotificationReadDto>,
)
