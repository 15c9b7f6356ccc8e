/*
 * Read receipt for one notification: uuid and read_at are required strings, and id may be absent.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NotificationReadDto(
    @param:Json(name = "uuid") val uuid: String,
    @param:Json(name = "id") val id: Long? = null,
    @param:Json(name = "read_at") val readAt: String,
)
