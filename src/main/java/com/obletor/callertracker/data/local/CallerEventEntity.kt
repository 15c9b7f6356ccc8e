package com.obletor.callertracker.data.local

/**
 * New events start unsynced, with zero attempts and no error.
 */
data class CallerEventEntity(
    val uuid: String,
    val type: String,
    val at: Long,
    val payloadJson: String?,
    val synced: Boolean = false,
    val attempts: Int = 0,
    val lastError: String? = null
)
