package com.obletor.callertracker.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat

/**
 * Central knowledge of the runtime permissions CallerTracker needs and the battery-optimization
 * exemption. Pure queries + settings intents — no state of their own.
 */
object Perms {

    const val CALL_PHONE = Manifest.permission.CALL_PHONE
    const val READ_CALL_LOG = Manifest.permission.READ_CALL_LOG
    const val READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE
    const val POST_NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS

    /** The two the app cannot do its job without. */
    val REQUIRED: List<String> = listOf(CALL_PHONE, READ_CALL_LOG)

    /** Useful but not strictly required. */
    val RECOMMENDED: List<String>
        get() = buildList {
            // A getter, not a stored list, so the SDK check runs on every access. On 13+ this
            // yields two entries, below that only READ_PHONE_STATE.
            add(READ_PHONE_STATE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(POST_NOTIFICATIONS)
        }

    /** POST_NOTIFICATIONS is a runtime permission only on 13+; below that it's implicitly granted. */
    fun isApplicable(permission: String): Boolean =
        !(permission == POST_NOTIFICATIONS && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)

    fun isGranted(context: Context, permission: String): Boolean {
        // Inapplicable permissions count as granted, so below 13 POST_NOTIFICATIONS never appears
        // in the missing lists.
        if (!isApplicable(permission)) return true
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun allRequiredGranted(context: Context): Boolean = REQUIRED.all { isGranted(context, it) }
    /**
     * An empty result means every required permission is granted, consistent with
     * allRequiredGranted.
     */
    fun missingRequired(context: Context): List<String> = REQUIRED.filterNot { isGranted(context, it) }
    fun missingRecommended(context: Context): List<String> = RECOMMENDED.filterNot { isGranted(context, it) }

    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        try {
            // A missing service or any thrown error reads as not exempt, so callers keep offering
            // the exemption prompt.
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false
        } catch (_: Throwable) { false }

    /** This app's own system settings page — where "Permissions" / "Notifications" are toggled. */
    fun appDetailsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

    /** Direct system "allow this app to run in the background unrestricted" prompt. */
    fun requestBatteryExemptionIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:${context.packageName}"))

    /** General battery-optimization settings list. */
    fun batteryOptimizationListIntent(): Intent =
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
}
