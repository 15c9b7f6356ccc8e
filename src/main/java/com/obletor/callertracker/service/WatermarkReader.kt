package com.obletor.callertracker.service

import android.content.SharedPreferences

// Reads the last-synced watermark, 0 if none is stored.
internal class WatermarkReader(private val prefs: SharedPreferences) {
    /**
     * A missing key yields 0, the same as a stored 0.
     */
    fun read(): Long = prefs.getLong("watermark", 0L)
}
