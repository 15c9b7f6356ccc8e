/*
 * Drives LoginActivity and LoginViewModel under Robolectric: field validation, credential and
 * server errors including the fall-back from the v2 login call to v1, where a signed-in user is
 * routed, cache clearing when the user changes, the messages after a wipe or an expired session,
 * invite links and lead links. Sign-in calls finish off the main thread, so waitFor alternates
 * checking, idling the main looper and sleeping. settle uses the activity's own view model to know
 * when a submit has ended. Routing checks pop intents from Robolectric's started-activity queue,
 * so each intent can be read only once.
 */
package com.obletor.callertracker.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import com.obletor.callertracker.AppRule
import com.obletor.callertracker.R
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.wipe.DeadMan
import com.obletor.callertracker.data.wipe.WipeNotice
import com.obletor.callertracker.oem.OemAutostartHelper
import com.obletor.callertracker.ui.leadcontext.LeadContextActivity
import com.obletor.callertracker.ui.login.LoginViewModel
import com.obletor.callertracker.ui.terminology.Words
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @get:Rule val rule = AppRule()

    /**
     * Fetched through TokenStore.get on each access, so it reads the current rule's app.
     */
    private val tokens get() = TokenStore.get(rule.app)

    /** Runs the main looper until [done] holds: the sign-in calls go to the stand-in off the main thread. */
    private fun waitFor(done: () -> Boolean) {
        // Unlike the leads test, this checks first and uses idle(), which runs the tasks already
        // due without moving the looper's clock.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Defaults to a plain explicit intent; the link tests pass ACTION_VIEW intents instead.
     */
    private fun launch(intent: Intent = Intent(rule.app, LoginActivity::class.java)): ActivityController<LoginActivity> =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup()

    /**
     * The !! throws if the id is missing, for example when the activity routed away without
     * showing the form.
     */
    private fun <T : View> LoginActivity.view(id: Int): T = findViewById<T>(id)!!

    private fun LoginActivity.text(id: Int): String = view<TextView>(id).text.toString()

    private fun LoginActivity.signIn(username: String, password: String) {
        view<EditText>(R.id.usernameInput).setText(username)
        view<EditText>(R.id.passwordInput).setText(password)
        view<View>(R.id.loginButton).performClick()
    }

    /** Waits out the sign-in in flight, then draws its outcome. */
    private fun LoginActivity.settle() {
        // A provider on the same owner returns the view model the activity already uses, so its
        // submitting flag belongs to the request in flight.
        val vm = ViewModelProvider(this)[LoginViewModel::class.java]
        waitFor { !vm.state.value.submitting }
        // Once submitting is false, this idle lets the observers draw the outcome before the error
        // text is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The message callout once the sign-in has settled. */
    private fun LoginActivity.messageAfter(username: String, password: String): String {
        signIn(username, password)
        settle()
        return text(R.id.errorText)
    }

    @Test
    fun signsInLandsOnTheChecklistUntilSetupIsDoneThenTheNextStartSkipsTheFormForToday() {
        // The first sign-in lands on onboarding with the source "onboarding". After onboarding is
        // marked done, a launch with the saved session never shows the form (loginRoot is null)
        // and goes to Today.
        rule.standIn()
        val login = launch().get()
        login.signIn("asha", "asha@123")
        waitFor { login.isFinishing }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(PermissionOnboardingActivity::class.java.name, next.component?.className)
        assertEquals("onboarding", next.getStringExtra("source"))
        assertEquals("asha", tokens.username)

        OemAutostartHelper.markOnboardingDone(rule.app)
        val again = launch().get()
        waitFor { again.isFinishing }
        assertNull(again.findViewById(R.id.loginRoot))
        assertEquals(TodayActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test
    fun fieldErrorsWrongPasswordAndTheV1FallbackWhenV2Fails() {
        val server = rule.standIn()
        val login = launch().get()
        // With both fields empty, both layouts get their required error without any request.
        login.view<View>(R.id.loginButton).performClick()
        assertEquals(login.getString(R.string.error_username_required), login.view<TextInputLayout>(R.id.usernameLayout).error)
        assertEquals(login.getString(R.string.error_password_required), login.view<TextInputLayout>(R.id.passwordLayout).error)

        // A wrong password gives the invalid-credentials message and saves no session.
        assertEquals(login.getString(R.string.error_invalid_credentials), login.messageAfter("asha", "wrong"))
        assertFalse(tokens.isLoggedIn)

        // v2 down: v1 answers for it; its 401 is shown as such, and two faults show the server's word.
        server.failing += "v2/login.php"
        assertEquals(login.getString(R.string.error_invalid_credentials), login.messageAfter("asha", "wrong"))
        // With both calls failing, the text the server returned ("unavailable") is shown as it is.
        server.failing += "login.php"
        assertEquals("unavailable", login.messageAfter("asha", "asha@123"))
        // Only the v1 failure is removed, so this sign-in succeeds through the fall-back while v2
        // still fails.
        server.failing -= "login.php"
        login.signIn("asha", "asha@123")
        waitFor { login.isFinishing }
        assertEquals("asha", tokens.username)
    }

    @Test
    fun aDifferentUserClearsThePreviousUsersCacheTheSameUserKeepsIt() = runBlocking {
        rule.standIn()
        val vm = LoginViewModel(rule.app)
        // Each round waits for signedIn and calls onSignedInHandled before the next submit on the
        // same view model.
        fun signIn(username: String) {
            vm.submit(username, "$username@123")
            waitFor { vm.state.value.signedIn }
            vm.onSignedInHandled()
        }
        val leads = AppDatabase.get(rule.app).leadDao()
        signIn("asha")
        // The lead with id 99 is cached under asha. Signing in again as asha keeps it, and signing
        // in as vikram removes it.
        leads.upsertAll(listOf(LeadEntity(99, "Cached", "9800000099", null, 0)))
        signIn("asha")
        assertNotNull(leads.getById(99))
        signIn("vikram")
        assertNull(leads.getById(99))
    }

    @Test
    fun deadManWipeSessionExpiryAndSupervisorWipeBringBackTheFormWithTheirMessage() = runBlocking {
        tokens.saveSession("tok", 101, "Asha", "asha")
        // The touch is set 8 days back (8 × 86,400,000 ms). Launching with the saved session then
        // wipes it and shows the dead-man message.
        DeadMan.touch(rule.app, System.currentTimeMillis() - 8 * 86_400_000L)
        val wiped = launch().get()
        waitFor { wiped.findViewById<View>(R.id.loginRoot) != null }
        assertEquals(wiped.getString(R.string.error_login_dead_man), wiped.text(R.id.errorText))
        assertFalse(tokens.isLoggedIn)

        // A recorded remote wipe makes the next launch show the wiped message.
        WipeNotice.record(rule.app, "remote")
        assertEquals(rule.app.getString(R.string.error_login_wiped), launch().get().text(R.id.errorText))

        tokens.saveSession("tok", 101, "Asha", "asha")
        // restart starts the activity through the app context, so the intent is taken from the
        // application's queue and launched to read its message.
        LoginActivity.restart(rule.app)
        val expired = launch(shadowOf(rule.app).nextStartedActivity).get()
        assertEquals(expired.getString(R.string.error_session_expired), expired.text(R.id.errorText))
    }

    @Test
    fun anInviteLinkShowsTheFormAndSignsItsUserInOnce() {
        rule.standIn()
        // The invite link shows the form and then signs vikram in by itself, with a toast, ending
        // on onboarding.
        val invite = launch(Intent(Intent.ACTION_VIEW, Uri.parse("calltracker://invite/INV-7Q2K-9XRD"))).get()
        assertNotNull(invite.findViewById(R.id.loginRoot))
        waitFor { invite.isFinishing }
        assertEquals("vikram", tokens.username)
        assertEquals(rule.app.getString(R.string.login_invite_done), ShadowToast.getTextOfLatestToast())
        assertEquals(PermissionOnboardingActivity::class.java.name, shadowOf(invite).nextStartedActivity.component?.className)

        // The https form of the same invite fails as already used. The text goes through Words
        // with "supervisor" as its argument, and the screen stays open.
        val again = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://calls.callhost.example/invite/INV-7Q2K-9XRD"))).get()
        again.settle()
        val used = Words.phrase(rule.app, R.string.error_invite_used, R.string.t_error_invite_used, listOf("supervisor"))
        assertEquals(used, again.text(R.id.errorText))
        assertFalse(again.isFinishing)
    }

    @Test
    fun aLeadLinkOpensTheCardOverToday() {
        tokens.saveSession("tok", 101, "Asha", "asha")
        OemAutostartHelper.markOnboardingDone(rule.app)
        // With a session and onboarding done, the link finishes without showing the form.
        val login = launch(Intent(Intent.ACTION_VIEW, Uri.parse("calltracker://lead/1001"))).get()
        waitFor { login.isFinishing }
        // Most recent first: the card, then Today beneath it.
        val (card, today) = List(2) { shadowOf(login).nextStartedActivity }
        assertEquals(LeadContextActivity::class.java.name, card.component?.className)
        assertEquals(1001L, card.getLongExtra("lead_id", 0))
        assertEquals(TodayActivity::class.java.name, today.component?.className)
        assertTrue(login.findViewById<View>(R.id.loginRoot) == null)
    }
}
