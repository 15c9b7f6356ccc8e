package com.obletor.callertracker.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Campaign pack stored as JSON strings (arrays / objects). Defaults to the
 * single row id = 1.
 */
@Entity(tableName = "pack")
data class PackEntity(
    @PrimaryKey val id: Int = 1,
    val code: String?,
    val name: String?,
    val version: Int = 0,
    val terminologyJson: String?,        // {"lead":"Donor",...}
    val reasonsJson: String?,            // [{"code":"answered_busy","label":"The donor was busy"},...]
    val reasonsByCampaignJson: String? = null, // {"_global":[{code,label}],"<campaignId>":[...]}
    val quickPicksJson: String?,         // [{"label":"No pickup","...":...}]
    val typedFieldsJson: String?,        // {"followupDays":"How many days?",...}
    val conversionJson: String?,         // {"enabled":true,"checks":[...]}
    val updatedAt: Long = 0L
)
