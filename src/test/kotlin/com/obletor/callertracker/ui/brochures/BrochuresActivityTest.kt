/*
 * Robolectric tests for BrochuresActivity, which lists brochure templates and shares one through
 * WhatsApp to a typed number. signInAndSync signs in and runs DeltaSync.pull to completion, so the
 * templates are stored before open builds the screen and binds its root view. The tests check the
 * share intent, the blank-number error, the empty list before any sync, and the toast shown when
 * the app is missing.
 */
package com.obletor.callertracker.ui.brochures

import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.alarm.until
import com.obletor.callertracker.databinding.ActivityBrochuresBinding
import com.obletor.callertracker.databinding.ItemBrochureBinding
import com.obletor.callertracker.sync.DeltaSync
import com.obletor.callertracker.ui.login.LoginViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The brochures screen over the templates sign-in and sync bring from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BrochuresActivityTest {
    @get:Rule val rule = AppRule()

    @Test
    fun sendsASyncedBrochureByWhatsAppToTheNumberTypedIn() {
        signInAndSync()
        // Registering the com.whatsapp package with the shadow package manager makes the screen
        // treat the app as installed.
        shadowOf(rule.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        val (activity, b) = open()
        until("brochures") { b.brochureList.childCount > 0 }
        // Only the brochure of the six templates, without its "WhatsApp · " label prefix.
        val card = ItemBrochureBinding.bind(b.brochureList.getChildAt(0))
        assertEquals(1, b.brochureList.childCount)
        assertEquals("Car loan brochure", card.brochureTitle.text)

        // The typed number "98765 43210" reaches the intent as 919876543210: the space is dropped
        // and the 91 country code is added.
        b.numberInput.setText("98765 43210")
        card.brochureShare.performClick()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp", sent.`package`)
        // The number is the link's path, read with its slashes trimmed.
        assertEquals("919876543210", sent.data!!.path!!.trim('/'))
        assertEquals(
            "Hi, here is our car-loan brochure: https://calls.leadtracker.example/files/brochures/car-loan.pdf",
            sent.data!!.getQueryParameter("text"),
        )
        // A valid number leaves no error on the field.
        assertNull(b.numberLayout.error)

        // A number of only whitespace counts as blank: the field shows an error and no activity
        // starts.
        b.numberInput.setText(" ")
        card.brochureShare.performClick()
        assertEquals("Type the number to send the brochure to.", b.numberLayout.error)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun noBrochuresOrNoWhatsAppSaySo() {
        // Before any sign-in or sync there are no templates, so the empty text shows.
        val (_, empty) = open()
        until("empty") { empty.emptyText.visibility == View.VISIBLE }

        signInAndSync()
        // The package is not installed in this test, so sharing gives a toast instead of an
        // intent.
        val (activity, b) = open()
        until("brochures") { b.brochureList.childCount > 0 }
        b.numberInput.setText("9876543210")
        ItemBrochureBinding.bind(b.brochureList.getChildAt(0)).brochureShare.performClick()
        assertEquals("WhatsApp is not installed.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    private fun signInAndSync() {
        rule.standIn()
        val login = LoginViewModel(rule.app)
        login.submit("asha", "asha@123")
        until("signed in") { login.state.value.signedIn }
        // runBlocking waits for the pull, so the templates are stored before the screen opens.
        runBlocking { DeltaSync.pull(rule.app) }
    }

    private fun open(): Pair<BrochuresActivity, ActivityBrochuresBinding> {
        val activity = Robolectric.buildActivity(BrochuresActivity::class.java).setup().get()
        return activity to ActivityBrochuresBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }
}
