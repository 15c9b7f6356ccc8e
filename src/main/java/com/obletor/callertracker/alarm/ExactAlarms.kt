package com.obletor.callertracker.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat

/**
 * Shared helpers for setting exact alarms on this OS: the lead-time constant,
 * the exact-alarm capability check and the intent for the exact-alarm
 * settings screen.
 */
object ExactAlarms {

    /**
     * How far ahead of a follow-up's due time its exact alarm fires (15 min).
     */
    const val LEAD_TIME_MILLIS: Long = 15 * 60_000L

    /** Flags for the alarm pending intents. */
    const val PENDING_INTENT_FLAGS: Int =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /** Resolve the system [AlarmManager], or null if the device has none. */
    fun manager(context: Context): AlarmManager? =
        ContextCompat.getSystemService(context, AlarmManager::class.java)

    /**
     * Whether the app may set an EXACT alarm right now. On API 31+ this is the
     * `SCHEDULE_EXACT_ALARM` special access the user must grant in Settings;
     * below 31 it is always allowed. A missing [AlarmManager] is treated as
     * "cannot".
     */
    fun canScheduleExact(context: Context): Boolean {
        // canScheduleExactAlarms() exists only from API 31, so older releases must return before
        // the manager is touched; there exact alarms need no special access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = manager(context) ?: return false
        return am.canScheduleExactAlarms()
    }

    /**
     * The intent that opens this app's exact-alarm permission screen. Resolved
     * against the package manager so we never start an activity that does not
     * exist; a null return means there is no usable settings entry. Returns
     * null on API 30 and below, where the permission does not apply.
     */
    fun settingsIntent(context: Context): Intent? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        // The package URI points the screen at this app's own entry.
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            .setData(Uri.fromParts("package", context.packageName, null))
        // Flags 0 means any matching activity counts; starting an intent nothing resolves would
        // throw ActivityNotFoundException.
        val canResolve = context.packageManager.resolveActivity(intent, 0) != null
        // Callers get null rather than an intent they cannot start.
        return if (canResolve) intent else null
    }

    /**
     * The wall-clock instant at which the exact alarm should fire: the
     * follow-up's due time minus [LEAD_TIME_MILLIS].
     */
    fun alarmTimeFor(dueAtEpochMillis: Long): Long =
        dueAtEpochMillis - LEAD_TIME_MILLIS
}
