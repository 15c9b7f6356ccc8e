/*
 * Moshi-serializable record of a lock holder, whose id and name may both be absent.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LockHolderDto(
    @Json(name = "id") val id: Long? = null,
    @Json(name = "name") val name: String? = null,
)
