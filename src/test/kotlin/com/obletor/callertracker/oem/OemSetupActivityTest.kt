/*
 * Drives the phone setup screen under Robolectric with a faked maker and model, and checks the
 * text it shows for each step and the screens its buttons start. Each test sets up permissions,
 * session, notification and battery-exemption state on the shadows before open() builds the
 * activity. The screen reads that state when it is created. The second test then changes the
 * shadows and cycles pause and resume so the screen reads the state again. The health callout
 * moves from off, to at risk, to ready as the steps are met.
 */
package com.obletor.callertracker.oem

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.ViewGroup
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.databinding.ActivityOemSetupBinding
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
import org.robolectric.shadows.ShadowToast

/** Phone setup on a Xiaomi phone, as Robolectric's device stands in for one. */
@RunWith(RobolectricTestRunner::class)
class OemSetupActivityTest {
    /**
     * The rule supplies the app under test; package names and system services are read through it.
     */
    @get:Rule val rule = AppRule()

    @Test
    fun showsThisPhonesStepsAndDoneAsksForTheBatteryExemption() {
        // Maker and model must be set before open(), because the device line and the auto-start
        // step's title and body come from them.
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowBuild.setModel("Redmi Note 12")
        // Registering a resolver for this exact intent makes it resolvable, so the Done button has
        // a screen to start for the exemption request.
        val prompt = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${rule.app.packageName}"))
        shadowOf(rule.app.packageManager).addResolveInfoForIntent(
            prompt, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Battery" } },
        )
        val (controller, b) = open()
        assertTrue(b.deviceText.text.startsWith("Xiaomi Redmi Note 12, Android"))
        assertEquals("Auto-start (Xiaomi)", b.autostartTitle.text)
        assertTrue(b.autostartBody.text.startsWith("Open Security → Permissions → Autostart"))
        // Neither the phone permissions nor a session are set here, so the callout reads off even
        // though notifications are on.
        assertEquals("Call tracking is off", b.healthStatus.text)
        assertEquals("Battery optimisation is still on", b.batteryStatus.text)
        assertTrue(b.batteryButton.isEnabled)
        assertEquals("Notifications are on", b.notificationStatus.text)
        assertEquals("You can open this screen again from the menu above your queue.", b.reopenHintText.text)

        // With the exemption still missing, Done starts the exemption request for this package and
        // also finishes the screen.
        b.doneButton.performClick()
        val opened = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.action)
        assertEquals("package:${rule.app.packageName}", opened.dataString)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun stepStatesMoveTheHealthCalloutAndTheirButtonsOpenSettings() {
        ShadowBuild.setManufacturer("Xiaomi")
        // The three phone permissions and a saved session leave notifications as the one thing
        // keeping tracking off, so the detail line names them.
        shadowOf(rule.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)
        TokenStore.get(rule.app).saveSession("token", 101, "Asha Rao", "asha")
        shadowOf(rule.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val (controller, b) = open()
        val activity = shadowOf(controller.get())
        assertEquals("Call tracking is off", b.healthStatus.text)
        assertEquals("Notifications are turned off for this app.", b.healthDetail.text)
        b.notificationButton.performClick()
        activity.nextStartedActivity.let {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.action)
            assertEquals(rule.app.packageName, it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }

        // Back from the settings with notifications and the battery exemption allowed: only
        // auto-start is left, and confirming it clears the callout.
        shadowOf(rule.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        shadowOf(rule.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(rule.app.packageName, true)
        // Pause then resume makes the activity re-read its step states; without it the texts would
        // still show the first reading.
        controller.pause().resume()
        assertEquals("Notifications are on", b.notificationStatus.text)
        // With both steps met, both of their buttons are disabled.
        assertFalse(b.notificationButton.isEnabled || b.batteryButton.isEnabled)
        assertEquals("Call tracking may stop", b.healthStatus.text)
        assertEquals("Allow this app to start automatically in your phone's settings.", b.healthDetail.text)
        // Ticking the confirmation is saved through OemAutostartHelper, and it was the last open
        // step, so the callout turns ready.
        b.autostartConfirmCheck.performClick()
        assertEquals("Call tracking is ready", b.healthStatus.text)
        assertTrue(OemAutostartHelper.isAutostartConfirmed(rule.app))

        // No maker's screen resolves here: the app's settings open instead, and the toast says so.
        assertEquals("Open app settings", b.autostartButton.text)
        // No resolver is registered for any maker's auto-start screen here, so the click falls
        // back to the app details screen and a toast reports the fallback.
        b.autostartButton.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, activity.nextStartedActivity.action)
        assertEquals("This phone's auto-start screen didn't open; the app's settings opened instead.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Builds the activity through create, start and resume, then binds the generated binding to
     * the root of its layout, the content view's first child; the controller is returned so tests
     * can drive the lifecycle.
     */
    private fun open(): Pair<ActivityController<OemSetupActivity>, ActivityOemSetupBinding> {
        val controller = Robolectric.buildActivity(OemSetupActivity::class.java).setup()
        return controller to ActivityOemSetupBinding.bind(controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }
}
