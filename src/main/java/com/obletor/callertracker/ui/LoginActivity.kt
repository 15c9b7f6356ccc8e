/*
 * Hosts the caller sign-in form and decides whether a caller with a stored session needs to see it
 * at all. On creation, a stored session with no forced login and no invite link runs the dead-man
 * check, then routes the caller on without showing the form; every other case, and a wipe, builds
 * the form. The form passes input to LoginViewModel and redraws from its state flow while the
 * screen is started. A signed-in state starts the next screen through PostLoginRouter. The
 * navigated flag makes sure only one navigation happens before the activity finishes.
 */
package com.obletor.callertracker.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.obletor.callertracker.R
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.remote.SessionEvents
import com.obletor.callertracker.data.wipe.DeadMan
import com.obletor.callertracker.data.wipe.WipeNotice
import com.obletor.callertracker.databinding.ActivityLoginBinding
import com.obletor.callertracker.nav.DeepLinks
import com.obletor.callertracker.ui.leadcontext.LeadContextActivity
import com.obletor.callertracker.ui.login.LoginMessage
import com.obletor.callertracker.ui.login.LoginUiState
import com.obletor.callertracker.ui.login.LoginViewModel
import com.obletor.callertracker.ui.login.PostLoginRouter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Caller login — username + password form.
 *
 * [EXTRA_FORCE_LOGIN] shows the form even when a session exists. Invite deep links always show the
 * form and redeem the invite token once.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Obtained through viewModels(), so it survives configuration changes while this activity is
     * recreated.
     */
    private val viewModel: LoginViewModel by viewModels()
    /**
     * Inflated only in setUpForm; the routing-only path in onCreate never sets it, so render and
     * applyInsets must not run on that path.
     */
    private lateinit var binding: ActivityLoginBinding
    private var lastAnnounced: String? = null
    /**
     * Set by whichever navigation runs first; later calls from render or the dead-man path then
     * return early, so the next screen cannot be started twice.
     */
    private var navigated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val forceLogin = intent.getBooleanExtra(EXTRA_FORCE_LOGIN, false)
        val link = DeepLinks.parse(intent.data)
        val invite = link as? DeepLinks.Link.Invite
        val hasSession = TokenStore.get(this).isLoggedIn
        // An invite link skips this shortcut even with a live session, so the invite token is
        // still redeemed through the form.
        if (hasSession && !forceLogin && invite == null) {
            routeAfterDeadManCheck(link, savedInstanceState)
            return
        }
        setUpForm(savedInstanceState, forceLogin, invite)
    }

    /**
     * Runs the dead-man check off the main thread; a wipe shows the sign-in form, otherwise the
     * signed-in caller is routed on with the deep link. A failed check counts as no wipe.
     */
    private fun routeAfterDeadManCheck(link: DeepLinks.Link?, savedInstanceState: Bundle?) {
        lifecycleScope.launch {
            val wiped = runCatching {
                withContext(Dispatchers.IO) { DeadMan.enforce(this@LoginActivity) }
            }.getOrDefault(false)
            // The IO call can outlast the activity, so nothing is inflated or started once it is
            // finishing or destroyed.
            if (isFinishing || isDestroyed) return@launch
            if (wiped) setUpForm(savedInstanceState, forceLogin = false, invite = null)
            else navigate(link)
        }
    }

    private fun setUpForm(savedInstanceState: Bundle?, forceLogin: Boolean, invite: DeepLinks.Link.Invite?) {
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyInsets()
        // On recreation the retained view model already holds the message and any invite
        // redemption, so repeating these calls would show the message again or redeem the token a
        // second time.
        if (savedInstanceState == null) {
            // An extra that is missing or not a string resource becomes 0. A zero value shows
            // nothing, which is how restartForSignOut asks for a silent form.
            val messageRes = safeMessageRes(intent.getIntExtra(EXTRA_MESSAGE_RES, 0))
            if (forceLogin && messageRes != 0) {
                viewModel.showMessage(messageRes)
            }
            invite?.let { viewModel.redeemInvite(it.token) }
        }

        binding.loginButton.setOnClickListener { submit() }
        // Returning true consumes the Go or Done key. Other keyboard actions are left to the
        // default handling.
        binding.passwordInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else {
                false
            }
        }

        // Any edit to either field is reported, whatever the change, so the view model can react
        // while the caller types.
        binding.usernameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                viewModel.onInputChanged()
            }
        })
        binding.passwordInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                viewModel.onInputChanged()
            }
        })

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection stops when the screen leaves STARTED and resumes with the latest
                // state when it returns.
                viewModel.state.collect(::render)
            }
        }
        // A pending wipe notice is shown once; later wipes arrive through observeWipe().
        WipeNotice.consume(this)?.let { viewModel.showMessage(wipeMessage(it)) }
        observeWipe()
    }

    /** Shows a message for each wipe event while the screen is started. */
    private fun observeWipe() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                SessionEvents.wiped.collect { reason ->
                    WipeNotice.clear(this@LoginActivity)
                    viewModel.showMessage(wipeMessage(reason))
                }
            }
        }
    }

    /**
     * A dead-man reason gets its own single resource. Any other reason gets the Vocab form built
     * from two resources and a one-word list.
     */
    private fun wipeMessage(reason: String): LoginMessage =
        if (WipeNotice.isDeadMan(reason)) {
            LoginMessage.Res(R.string.error_login_dead_man)
        } else {
            LoginMessage.Vocab(
                R.string.error_login_wiped,
                R.string.t_error_login_wiped,
                listOf("supervisor")
            )
        }

    /**
     * System bars + display cutout + IME: the login ScrollView is padded by these insets, keeping its
     * own bottom padding on top of the bottom inset.
     */
    private fun applyInsets() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Read once, before any insets arrive, so each callback adds the inset to the layout's
        // original padding. For example, base 24 plus a 300 keyboard inset gives 324, and a later
        // inset of 0 returns it to 24 instead of keeping 324.
        val scrollBasePaddingBottom = binding.loginScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.loginRoot) { _, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            binding.loginScroll.setPadding(
                bars.left,
                bars.top,
                bars.right,
                scrollBasePaddingBottom + bars.bottom
            )
            // The insets are returned unchanged rather than marked consumed.
            insets
        }
    }

    private fun safeMessageRes(resId: Int): Int {
        if (resId == 0) return 0
        return runCatching {
            // An unknown id makes getResourceTypeName throw, which runCatching turns into 0. A
            // valid id of another type, such as a layout, also becomes 0, so showMessage only ever
            // receives string ids.
            if (resources.getResourceTypeName(resId) == "string") resId else 0
        }.getOrDefault(0)
    }

    private fun submit() {
        hideKeyboard()
        viewModel.submit(
            binding.usernameInput.text?.toString().orEmpty(),
            binding.passwordInput.text?.toString().orEmpty()
        )
    }

    private fun render(state: LoginUiState) {
        val idle = !state.submitting
        binding.loginProgress.visibility = if (state.submitting) View.VISIBLE else View.GONE
        binding.loginButton.isEnabled = idle
        // The invite label wins over the submitting label when both flags are set.
        binding.loginButton.setText(
            when {
                state.inviteInProgress -> R.string.login_invite_signing_in
                state.submitting -> R.string.login_action_signing_in
                else -> R.string.action_login
            }
        )
        binding.usernameLayout.isEnabled = idle
        binding.passwordLayout.isEnabled = idle
        binding.usernameInput.isEnabled = idle
        binding.passwordInput.isEnabled = idle

        binding.usernameLayout.error = state.usernameError?.let(::getString)
        binding.passwordLayout.error = state.passwordError?.let(::getString)

        // A null result means no message. In that case the callout below is hidden unless an
        // invite is in progress.
        val visibleMessage = state.message?.resolve(this)

        binding.errorText.text = visibleMessage.orEmpty()
        binding.errorCallout.visibility = if (visibleMessage != null) View.VISIBLE else View.GONE

        // The invite progress text is shown only when no message is set. It is not stored in
        // lastAnnounced, so it is never read aloud here.
        if (state.inviteInProgress && state.message == null) {
            binding.errorText.text = getString(R.string.login_invite_progress)
            binding.errorCallout.visibility = View.VISIBLE
        }

        // Repeated emissions of the same text are not re-announced. Because lastAnnounced goes
        // back to null when the message clears, the same text appearing again later is announced
        // again.
        if (visibleMessage != null && visibleMessage != lastAnnounced) {
            binding.errorCallout.announceForAccessibility(visibleMessage)
        }
        lastAnnounced = visibleMessage

        if (state.signedIn) {
            // Reported before navigating, which lets the view model clear the signed-in flag that
            // triggered this branch.
            viewModel.onSignedInHandled()
            binding.passwordInput.setText("")
            // Invite sign-ins go on to the checklist; others follow the post-login route.
            if (state.viaInvite) navigateToChecklist() else navigate()
        }
    }

    private fun navigate(link: DeepLinks.Link? = null) {
        if (navigated || isFinishing) return
        navigated = true
        val next = PostLoginRouter.nextIntent(this)
        // Back press after a lead deep link lands on Today, not the login screen.
        if (link is DeepLinks.Link.Lead && next.component?.className == TodayActivity::class.java.name) {
            // The task is started with Today below the lead screen, so Back from the lead screen
            // returns to Today.
            startActivities(arrayOf(next, LeadContextActivity.intent(this, link.id)))
        } else {
            startActivity(next)
        }
        // Finishing removes the login screen from the back stack in every branch.
        finish()
    }

    /** Invite sign-in lands on the permission checklist in review mode. */
    private fun navigateToChecklist() {
        if (navigated || isFinishing) return
        navigated = true
        // Uses the application context because this activity finishes right after showing the
        // toast.
        Toast.makeText(applicationContext, R.string.login_invite_done, Toast.LENGTH_SHORT).show()
        // When the router already leads to the checklist, it is not stacked a second time.
        val next = PostLoginRouter.nextIntent(this)
        if (next.component?.className == PermissionOnboardingActivity::class.java.name) {
            startActivity(next)
        } else {
            startActivities(arrayOf(next, PermissionOnboardingActivity.intent(this, "review")))
        }
        finish()
    }

    private fun hideKeyboard() {
        // Without a focused view or a window token there is no keyboard to hide, so it returns
        // quietly. runCatching then swallows any failure from the system service.
        val view = currentFocus ?: return
        val token = view.windowToken ?: return
        runCatching {
            getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(token, 0)
        }
    }

    companion object {
        const val EXTRA_FORCE_LOGIN = "force_login"
        const val EXTRA_MESSAGE_RES = "message_res"

        @JvmStatic
        fun restart(context: Context) {
            restart(context, R.string.error_session_expired)
        }

        @JvmStatic
        fun restart(context: Context, messageRes: Int) {
            context.startActivity(
                Intent(context, LoginActivity::class.java)
                    .putExtra(EXTRA_FORCE_LOGIN, true)
                    .putExtra(EXTRA_MESSAGE_RES, messageRes)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }

        @JvmStatic
        fun restartForSignOut(context: Context) {
            // Passing 0 makes safeMessageRes and the check in setUpForm show no message.
            restart(context, 0)
        }
    }
}
