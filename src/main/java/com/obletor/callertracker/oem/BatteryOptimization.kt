package com.obletor.callertracker.oem

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResultLauncher

/**
 * Detects and requests exemption from Android battery optimization (Doze).
 *
 * Flow:
 *  1. [isIgnoring] — already exempt?
 *  2. [isRequestSupported] — can the direct "ignore optimizations" request be
 *     resolved on this device?
 *  3. [request] — open the system exemption prompt.
 *  4. [openBatteryOptimizationList] — fall back to the manual whitelist list.
 *  5. [OemAutostartHelper.openAppSettings] — last resort.
 *
 * **No-crash contract.** Every entry point is [Throwable]-guarded and returns a
 * safe default.
 */
object BatteryOptimization {

    private const val TAG = "BatteryOpt"

    /** True if the app is already exempt from battery optimization (no work needed). */
    @JvmStatic
    fun isIgnoring(context: Context): Boolean =
        runCatching {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A missing PowerManager is treated like a read fault, as exempt, so no prompt is
            // shown.
            pm?.isIgnoringBatteryOptimizations(context.packageName) ?: true
        }.getOrElse {
            // If we can't read it, assume exempt so we never nag based on a fault.
            Log.w(TAG, "isIgnoringBatteryOptimizations threw: ${it.javaClass.simpleName}")
            true
        }

    /**
     * True if the system reports this app's "background activity" as restricted.
     * Only meaningful on Android 9+ (API 28); always false below.
     */
    @JvmStatic
    fun isBackgroundRestricted(context: Context): Boolean {
        // ActivityManager.isBackgroundRestricted exists only from API 28. This guard keeps older
        // devices from reaching the call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        return runCatching {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            am?.isBackgroundRestricted ?: false
        }.getOrElse {
            Log.w(TAG, "isBackgroundRestricted threw: ${it.javaClass.simpleName}")
            false
        }
    }

    /** True if the device reports itself in Doze idle mode. */
    @JvmStatic
    fun isDeviceIdle(context: Context): Boolean {
        return runCatching {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A null manager or any fault reports "not idle".
            pm?.isDeviceIdleMode ?: false
        }.getOrElse { false }
    }

    /**
     * Builds the "prompt to ignore battery optimization" intent for direct launch,
     * or null if it should not be shown (already exempt or unsupported).
     */
    @JvmStatic
    fun buildRequestIntent(context: Context): Intent? {
        // Already exempt yields null, so callers never prompt for something already granted.
        if (isIgnoring(context)) return null
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        )
        // Null when nothing on this device handles the request, so the caller can move to the list
        // screen instead of hitting ActivityNotFoundException.
        return if (canResolve(context, intent)) intent else null
    }

    /** True if a resolvable "direct request" action exists on this OS/OEM. */
    @JvmStatic
    fun isRequestSupported(context: Context): Boolean =
        canResolve(
            context,
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}"),
            ),
        )

    /**
     * Opens the system "ignore battery optimizations" prompt, via [launcher]
     * when supplied.
     *
     * Falls through to the manual whitelist list then the generic app-settings
     * page if the direct request cannot be sent.
     *
     * @return `true` if already exempt or some settings screen was launched,
     *   `false` if everything failed.
     */
    @JvmStatic
    @JvmOverloads
    fun request(activity: Activity, launcher: ActivityResultLauncher<Intent>? = null): Boolean {
        // Passed on as the Activity itself, so launch() sees an Activity and skips
        // FLAG_ACTIVITY_NEW_TASK.
        val context = activity as Context
        // Already exempt counts as success, with no screen opened.
        if (isIgnoring(context)) return true

        // 1. Direct prompt (started even without a launcher so the user isn't stranded).
        buildRequestIntent(context)?.let { intent ->
            if (launch(context, intent, launcher)) return true
        }

        // 2. Manual whitelist list.
        if (openBatteryOptimizationList(context)) return true

        // 3. Last resort: app-details page.
        return OemAutostartHelper.openAppSettings(context)
    }

    /**
     * Opens the manual battery-optimization whitelist list. No result required.
     * @return `true` if this device has (and launched) the list screen.
     */
    @JvmStatic
    fun openBatteryOptimizationList(context: Context): Boolean {
        // No package URI. This is the list of all apps, where the user finds this app by hand.
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        if (!canResolve(context, intent)) return false
        // No launcher is used here, so no result comes back. The caller should re-check with
        // isIgnoring() afterwards.
        return launch(context, intent, launcher = null)
    }

    // ---- internals --------------------------------------------------------

    private fun canResolve(context: Context, intent: Intent): Boolean =
        runCatching {
            // A null PackageManager or an empty match list both mean "cannot resolve".
            context.packageManager?.queryIntentActivities(intent, 0)?.isNotEmpty() == true
        }.getOrElse {
            Log.w(TAG, "queryIntentActivities threw: ${it.javaClass.simpleName}")
            false
        }

    /** Launches [intent], via [launcher] when supplied, never throwing. */
    private fun launch(context: Context, intent: Intent, launcher: ActivityResultLauncher<Intent>?): Boolean =
        runCatching {
            // Starting an activity from a non-Activity context needs NEW_TASK. The flag is added
            // to the caller's intent object itself.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (launcher != null) launcher.launch(intent) else context.startActivity(intent)
            true
        }.getOrElse { t ->
            when (t) {
                is ActivityNotFoundException ->
                    Log.w(TAG, "battery settings screen absent: ${intent.action}")
                is SecurityException ->
                    Log.w(TAG, "battery settings screen refused: ${t.message}")
                else ->
                    Log.w(TAG, "battery settings launch failed: ${t.javaClass.simpleName}")
            }
            // false lets request() fall through to the next fallback step.
            false
        }
}
