/*
 * Walks PermissionOnboardingActivity through its steps under Robolectric: runtime permission
 * requests, the battery-optimization and autostart settings screens, skipped items, a denial that
 * becomes permanent, and the closing checklist. launch builds its intent with
 * PermissionOnboardingActivity.intent and a source, "onboarding" or "review". The two sources
 * differ in their step counts and in where Finish leads. allow and answer pop the permission
 * request that the activity started for a result, grant when asked, and feed back a result intent
 * shaped like the platform's. Robolectric's PackageManager and PowerManager shadows supply the
 * settings targets and the battery state.
 */
package com.obletor.callertracker.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PermissionOnboardingActivityTest {
    @get:Rule val rule = AppRule()

    private companion object {
        // Extra keys of the platform's permission-request intent; the request carries the names,
        // and the result carries the names and their grant results.
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }

    private val pm get() = rule.app.packageManager

    private fun launch(source: String): ActivityController<PermissionOnboardingActivity> =
        Robolectric.buildActivity(PermissionOnboardingActivity::class.java, PermissionOnboardingActivity.intent(rule.app, source)).setup()

    private fun PermissionOnboardingActivity.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

    private fun PermissionOnboardingActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    /** Taps Allow and answers the system dialog. */
    private fun PermissionOnboardingActivity.allow(grant: Boolean) {
        click(R.id.primaryButton)
        answer(grant)
    }

    /** Answers the system permission dialog the way the platform returns it. */
    private fun PermissionOnboardingActivity.answer(grant: Boolean) {
        // Popping the request takes it off the queue, so each request can be answered once.
        val dialog = shadowOf(this).nextStartedActivityForResult.intent
        val names = dialog.getStringArrayExtra(NAMES)!!
        // The permissions are granted before the result is delivered, so checkSelfPermission
        // agrees with the answer when the activity handles it.
        if (grant) shadowOf(rule.app).grantPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(this).receiveResult(dialog, Activity.RESULT_OK, Intent().putExtra(NAMES, names).putExtra(RESULTS, intArrayOf(result)))
    }

    @Test
    fun grantsPermissionsOpensBatteryAndAutostartSettingsAndFinishesOnToToday() {
        // Sets a manufacturer and registers an exported autostart activity for it, so the
        // autostart step has a screen to open.
        ShadowBuild.setManufacturer("Xiaomi")
        val autostart = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        shadowOf(pm).addOrUpdateActivity(shadowOf(pm).addActivityIfNotPresent(autostart).apply { exported = true })
        // Registers a handler for the battery-optimization request for this package, so the
        // battery step can launch it.
        val prompt = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${rule.app.packageName}"))
        shadowOf(pm).addResolveInfoForIntent(prompt, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Battery" } })
        val controller = launch("onboarding")
        val a = controller.get()
        assertFalse(PermissionOnboardingActivity.isSetupComplete(rule.app))

        // Under this setup, the onboarding run counts six steps, starting at 1.
        assertEquals(a.getString(R.string.onboarding_step_counter, 1, 6), a.text(R.id.stepCounterText))
        a.allow(grant = true)
        assertEquals(a.getString(R.string.onboarding_call_log_title), a.text(R.id.stepTitleText))
        repeat(3) { a.click(R.id.secondaryButton) } // call log, phone state, notifications skipped

        assertEquals(a.getString(R.string.onboarding_battery_title), a.text(R.id.stepTitleText))
        a.click(R.id.primaryButton)
        val battery = shadowOf(a).nextStartedActivity
        assertEquals(prompt.action, battery.action)
        assertEquals(prompt.data, battery.data)
        // Marks the app as ignoring battery optimizations, then pauses and resumes the activity so
        // the screen can read the new state before Continue is tapped.
        shadowOf(a.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(a.packageName, true)
        controller.pause().resume()
        a.click(R.id.primaryButton) // Continue

        // The autostart step opens exactly the component registered above.
        a.click(R.id.primaryButton)
        assertEquals(autostart, shadowOf(a).nextStartedActivity.component)
        controller.pause().resume()
        a.click(R.id.primaryButton) // Continue

        // The skipped permissions turn the closing text into the gaps wording, and each skipped
        // row says so.
        assertEquals(a.getString(R.string.onboarding_done_body_gaps), a.text(R.id.stepBodyText))
        assertEquals(
            a.getString(R.string.onboarding_check_row, a.getString(R.string.onboarding_check_call_log), a.getString(R.string.onboarding_state_skipped)),
            a.text(R.id.checkReadCallLog),
        )
        // Finishing from the onboarding source records setup as complete and goes on to Today.
        a.click(R.id.primaryButton) // Finish
        assertTrue(PermissionOnboardingActivity.isSetupComplete(rule.app))
        assertEquals(TodayActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun aReviewStartsAtTheFirstOpenItemTurnsToSettingsOnceDeniedForGoodAndReturnsWhenDone() {
        // With CALL_PHONE already granted, a review opens at step 2 of 5, the first open item.
        // Autostart, which has no target here, reads as not needed.
        shadowOf(rule.app).grantPermissions(Manifest.permission.CALL_PHONE)
        val a = launch("review").get()
        assertEquals(a.getString(R.string.onboarding_step_counter, 2, 5), a.text(R.id.stepCounterText))
        assertEquals(
            a.getString(R.string.onboarding_check_row, a.getString(R.string.onboarding_check_autostart), a.getString(R.string.onboarding_state_not_needed)),
            a.text(R.id.checkAutostart),
        )

        // While the rationale flag is true, a denial counts as an ordinary refusal, and the button
        // still asks to Allow.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALL_LOG, true)
        a.allow(grant = false)
        assertEquals(a.getString(R.string.onboarding_denied_required), a.text(R.id.stepStatusText))
        assertEquals(a.getString(R.string.onboarding_action_allow), a.text(R.id.primaryButton))

        a.click(R.id.primaryButton)
        // Once the rationale flag is false after a denial, the step counts as denied for good, and
        // its button opens the app's details page in Settings instead.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALL_LOG, false) // "don't ask again"
        a.answer(grant = false)
        assertEquals(a.getString(R.string.onboarding_denied_permanently), a.text(R.id.stepStatusText))
        a.click(R.id.primaryButton)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)

        repeat(4) { a.click(R.id.secondaryButton) }
        a.click(R.id.secondaryButton) // Review skipped: back to the call log
        assertEquals(a.getString(R.string.onboarding_call_log_title), a.text(R.id.stepTitleText))
        // Tapping the battery row on the checklist, then one more skip, brings the review to
        // Finish.
        a.click(R.id.checkBatteryRow)
        a.click(R.id.secondaryButton)
        a.click(R.id.primaryButton) // Finish
        assertTrue(a.isFinishing)
        // Drains every intent the screen started; the sequence stops when the queue returns null.
        // The review must finish without opening Today.
        val started = generateSequence { shadowOf(a).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(TodayActivity::class.java.name in started)
    }
}
