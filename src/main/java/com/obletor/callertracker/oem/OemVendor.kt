package com.obletor.callertracker.oem

/**
 * A detected vendor plus its ordered candidate screens.
 */
internal data class OemVendor(
    val id: String,
    val displayNameRes: Int,
    val instructionsRes: Int,
    val restrictive: Boolean,
    val targets: List<OemTarget>,
)
