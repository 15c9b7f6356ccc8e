package com.obletor.callertracker.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A queued call attempt.
 *
 * [typedFieldsJson] holds a JSON object of the typed completion fields
 * (e.g. {"appointment_at":"2026-07-10T11:00","callback_count":"2"}), or null
 * when there are none.
 *
 * [isPractice] marks a row logged on the Practice workspace. Defaults false.
 */
@Entity(tableName = "pending_attempts", indices = [Index("synced"), Index("leadId")])
data class PendingAttempt(
    @PrimaryKey val uuid: String,        // client uuid
    val leadId: Long,
    val phone: String,
    val startedAt: Long,                 // epoch ms
    val durationSec: Int,
    val callType: String,
    val disposition: String,
    val notes: String?,
    val synced: Boolean = false,
    val lastError: String? = null,
    val attempts: Int = 0,
    // Follow-up time in epoch ms. Null when not given.
    val followupAt: Long? = null,
    // Caller's end-of-call mood. Null when not set.
    val sentiment: String? = null,
    // Typed contact name.
    val contactName: String? = null,
    // Free-text qualifier for the outcome.
    val outcomeDetail: String? = null,
    // Device diagnostics.
    val deviceModel: String? = null,
    val appVersion: String? = null,
    val networkType: String? = null,
    // Chosen disposition reason.
    val reason: String? = null,
    // Call direction.
    val direction: String? = null,
    // JSON object of typed completion fields.
    val typedFieldsJson: String? = null,
    // Practice workspace call.
    val isPractice: Boolean = false
)
