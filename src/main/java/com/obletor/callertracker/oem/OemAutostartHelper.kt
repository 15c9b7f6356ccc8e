package com.obletor.callertracker.oem

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.obletor.callertracker.R

/**
 * Safely opens the OEM-specific "Auto-start" / "background app management" screen
 * for the current device, and persists the one-time onboarding state.
 * See [OemVendors] for the per-vendor screen list.
 *
 * **No-crash contract.** Every launch and every state read is wrapped so a
 * vendor activity that is disabled / removed / renamed cannot surface as an
 * `ActivityNotFoundException` / `SecurityException` to the user.
 */
object OemAutostartHelper {

    /**
     * These file and key names are persisted on the device. Renaming any of them silently drops
     * stored onboarding and autostart state.
     */
    private const val PREFS = "oem_setup"
    private const val KEY_ONBOARDING_DONE = "onboarding_done"
    private const val KEY_FINGERPRINT = "device_fingerprint"
    private const val KEY_AUTOSTART_CONFIRMED = "autostart_confirmed"
    private const val KEY_AUTOSTART_OPENED_AT = "autostart_opened_at"
    private const val TAG = "OemAutostart"

    /** The detected device vendor. */
    @JvmStatic
    internal fun vendor(): OemVendor = OemVendors.forDevice()

    /** User-facing vendor name for this device. */
    @JvmStatic
    fun vendorName(context: Context): String = context.getString(vendor().displayNameRes)

    /** Vendor-specific "how to enable" text for this device. */
    @JvmStatic
    fun instructions(context: Context): String = context.getString(vendor().instructionsRes)

    /** True if this vendor is one of the aggressive killers — show the OEM tile. */
    @JvmStatic
    fun isRestrictiveVendor(): Boolean = vendor().restrictive

    /**
     * True if at least one of the vendor's known screens is currently
     * resolvable on this device.
     */
    @JvmStatic
    fun hasVendorScreen(context: Context): Boolean = resolveVendorIntent(context) != null

    /**
     * Returns the intent of the first vendor target that is currently
     * launchable on this firmware, or null when none resolve.
     */
    @JvmStatic
    fun resolveVendorIntent(context: Context): Intent? {
        // Without a PackageManager, no vendor screen is reported.
        val pm = context.packageManager ?: return null
        val targets = vendor().targets
        // Target order is priority order: the first launchable target wins, and later ones are
        // never checked.
        for (target in targets) {
            // A target whose intent cannot be built is skipped without ending the search.
            val intent = buildIntent(target) ?: continue
            if (isLaunchable(pm, target, intent)) return intent
        }
        return null
    }

    /** Constructs the [Intent] for [target]. Never throws; null on failure. */
    private fun buildIntent(target: OemTarget): Intent? =
        runCatching {
            Intent().apply {
                if (target.action != null) {
                    action = target.action
                    // With an action, the query then only matches activities that declare DEFAULT,
                    // the same set startActivity would reach.
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                // An explicit class pins the exact activity. Otherwise setPackage limits action
                // resolution to the vendor's package.
                if (target.className != null) {
                    setComponent(ComponentName(target.packageName, target.className))
                } else {
                    setPackage(target.packageName)
                }
            }
        }.getOrElse { t ->
            Log.w(TAG, "cannot build intent for ${target.packageName}: ${t.javaClass.simpleName}")
            null
        }

    /**
     * Returns true if [intent] would actually open something on this firmware.
     * Explicit-class targets are checked via [PackageManager.getActivityInfo]
     * (exported and enabled); action-only targets via
     * [PackageManager.queryIntentActivities] + `exported` check.
     */
    private fun isLaunchable(pm: android.content.pm.PackageManager, target: OemTarget, intent: Intent): Boolean =
        runCatching {
            if (target.isExplicit) {
                // A null component makes requireNotNull throw, and the catch below turns that into
                // "not launchable".
                val component = requireNotNull(intent.component)
                val info = pm.getActivityInfo(component, 0)
                // A non-exported or disabled activity cannot be started from this app, so it must
                // not count as available.
                info.exported && info.isEnabledCompat()
            } else {
                val resolved = pm.queryIntentActivities(intent, 0)
                // One exported match is enough, because startActivity would then have a candidate.
                resolved.any { it.activityInfo?.exported == true }
            }
        }.getOrElse { t ->
            when (t) {
                is android.content.pm.PackageManager.NameNotFoundException -> false
                else -> {
                    Log.w(TAG, "resolve failed for ${target.packageName}/${target.className}: ${t.javaClass.simpleName}")
                    false
                }
            }
        }

    /** True if both the activity and its application (when known) are enabled. */
    private fun android.content.pm.ActivityInfo.isEnabledCompat(): Boolean =
        enabled && (applicationInfo?.enabled ?: true)

    /** Outcome of [openAutostartSettings]; the UI uses this to choose copy + CTA. */
    enum class LaunchResult {
        /** The vendor's autostart/protected-apps screen opened. */
        OPENED_VENDOR,
        /** The generic app settings page opened instead. */
        OPENED_APP_SETTINGS,
        /** Everything failed. */
        FAILED,
    }

    /**
     * Opens this vendor's auto-start / background-restriction screen, falling
     * back to the app-details page. Records [KEY_AUTOSTART_OPENED_AT] whenever
     * a screen opened.
     *
     * @param preResolved optional pre-resolved vendor intent; when omitted it
     *   is resolved via [resolveVendorIntent].
     * @return [LaunchResult] so the caller can pick the right success copy.
     */
    @JvmStatic
    @JvmOverloads
    fun openAutostartSettings(context: Context, preResolved: Intent? = resolveVendorIntent(context)): LaunchResult {
        // Try the supplied / resolved intent first; on any failure fall through
        // to the generic app-details page.
        val intent = preResolved
        // The timestamp is recorded only after startActivity returned without error.
        if (intent != null && startSafely(context, intent)) {
            markAutostartOpened(context)
            return LaunchResult.OPENED_VENDOR
        }
        // Reaching here with a non-null intent means it resolved earlier but the launch was
        // refused.
        if (intent != null) {
            Log.w(TAG, "vendor screen resolved but refused to launch; falling back")
        }
        // The app-settings fallback also records opened-at, so that timestamp does not tell which
        // screen the user saw.
        if (openAppSettings(context)) {
            markAutostartOpened(context)
            return LaunchResult.OPENED_APP_SETTINGS
        }
        return LaunchResult.FAILED
    }

    /**
     * Opens the standard system "App info" settings page for this app.
     * @return `true` if the page opened.
     */
    @JvmStatic
    fun openAppSettings(context: Context): Boolean {
        // Uri.fromParts gives "package:<packageName>", which the app-details screen needs to pick
        // this app.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        )
        return startSafely(context, intent)
    }

    /**
     * Opens this app's per-app notification settings page, falling back to
     * the app-details page.
     * @return `true` if a page opened.
     */
    @JvmStatic
    fun openNotificationSettings(context: Context): Boolean {
        // This action exists from API 26. Where nothing handles it, startSafely returns false and
        // the app-details page is used.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        }
        // The intent carries the package as an extra rather than a data URI.
        if (startSafely(context, intent)) return true
        return openAppSettings(context) // backstop
    }

    /**
     * Shared `startActivity` wrapper. Catches the known failure modes when
     * launching an OEM intent:
     *  - [ActivityNotFoundException] when the activity / package is gone.
     *  - [SecurityException] when the caller is not permitted to launch it.
     * Adds [Intent.FLAG_ACTIVITY_NEW_TASK] when [context] is not an [Activity].
     */
    private fun startSafely(context: Context, intent: Intent): Boolean =
        runCatching {
            // Caller contexts may be Application or Service, so NEW_TASK is added only when no
            // Activity is available.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        }.getOrElse { t ->
            when (t) {
                is ActivityNotFoundException -> Log.w(TAG, "activity vanished between resolve and launch: ${intent.component}")
                is SecurityException -> Log.w(TAG, "not permitted to launch ${intent.component}: ${t.message}")
                else -> Log.w(TAG, "launch failed for ${intent.component}: ${t.javaClass.simpleName}")
            }
            false
        }

    // ---- One-time onboarding state ----------------------------------------

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * True if the permission walk-through should be shown: not done yet, or
     * done on a different device fingerprint.
     */
    @JvmStatic
    fun shouldShowOnboarding(context: Context): Boolean {
        val p = prefs(context)
        // Never marked done always shows the walk-through, whatever the fingerprint.
        if (!p.getBoolean(KEY_ONBOARDING_DONE, false)) return true
        // The fingerprint covers manufacturer/brand/model/api/build so a ROM
        // update re-prompts the user.
        val stored = p.getString(KEY_FINGERPRINT, null)
        // Done but with no stored fingerprint counts as shown. Example: an update changing only
        // Build.DISPLAY gives a new fingerprint, so this returns true.
        return stored != null && stored != deviceFingerprint()
    }

    /**
     * Flag and fingerprint go into one edit, so a later check compares against the build that was
     * current here.
     */
    @JvmStatic
    fun markOnboardingDone(context: Context) {
        // apply() writes to disk asynchronously, but later reads through the same prefs see the
        // new values at once.
        prefs(context).edit()
            .putBoolean(KEY_ONBOARDING_DONE, true)
            .putString(KEY_FINGERPRINT, deviceFingerprint())
            .apply()
    }

    /** True if the user has confirmed they enabled autostart on this device. */
    @JvmStatic
    fun isAutostartConfirmed(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTOSTART_CONFIRMED, false)

    /**
     * false is stored explicitly rather than removed, and reads the same as never set.
     */
    @JvmStatic
    fun setAutostartConfirmed(context: Context, confirmed: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTOSTART_CONFIRMED, confirmed).apply()
    }

    /** Epoch millis of the last autostart-screen launch, or 0 if none. */
    @JvmStatic
    fun autostartOpenedAt(context: Context): Long =
        prefs(context).getLong(KEY_AUTOSTART_OPENED_AT, 0L)

    private fun markAutostartOpened(context: Context) {
        // This is wall-clock time, so changing the device clock shifts any age computed from it.
        prefs(context).edit().putLong(KEY_AUTOSTART_OPENED_AT, System.currentTimeMillis()).apply()
    }

    /** Resets all OEM-setup state (onboarding, confirmation, opened-at). */
    @JvmStatic
    fun resetState(context: Context) {
        // clear() wipes every key in this file, so shouldShowOnboarding() returns true again
        // afterwards.
        prefs(context).edit().clear().apply()
    }

    /**
     * Identity for "this exact device build". When any of these change
     * (e.g. a ROM update), the user is re-prompted.
     */
    private fun deviceFingerprint(): String =
        "${Build.MANUFACTURER}|${Build.BRAND}|${Build.MODEL}|${Build.VERSION.SDK_INT}|${Build.DISPLAY}"

    /** One-line "who am I running on" string. */
    @JvmStatic
    fun deviceSummary(context: Context): String =
        context.getString(
            R.string.oem_device_summary,
            Build.MANUFACTURER.orEmpty().ifBlank { "?" },
            Build.MODEL.orEmpty().ifBlank { "?" },
            Build.VERSION.RELEASE.orEmpty().ifBlank { Build.VERSION.SDK_INT.toString() },
        )
}
