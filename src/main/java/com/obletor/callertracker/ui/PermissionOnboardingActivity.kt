package com.obletor.callertracker.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.obletor.callertracker.R
import com.obletor.callertracker.data.NumberPolicy
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.databinding.ActivityPermissionOnboardingBinding
import com.obletor.callertracker.oem.BatteryOptimization
import com.obletor.callertracker.oem.OemAutostartHelper
import com.obletor.callertracker.onboarding.Perms
import com.obletor.callertracker.ui.login.PostLoginRouter
import com.obletor.callertracker.ui.terminology.Words

/**
 * The setup checklist. One step at a time, the caller grants the runtime permissions the call
 * pipeline needs ([Perms.REQUIRED], then [Perms.RECOMMENDED]), lets the app run without battery
 * optimisation ([BatteryOptimization]) and, on phones whose maker stops background apps, opens
 * the maker's auto-start screen ([OemAutostartHelper]). Any step can be skipped; the checklist
 * under the step shows where each stands, and a tap on a row goes back to it.
 *
 * Opened with the "onboarding" source after sign-in until the walk-through has been finished on
 * this device ([isSetupComplete]); finishing it then goes on to the post-login screen. With the
 * "review" source (after an invite sign-in, or when a call lacks a permission) finishing returns
 * to the screen beneath.
 */
class PermissionOnboardingActivity : AppCompatActivity() {

    /** The checklist items in order; [permission] is null for the settings-screen steps. */
    private enum class Step(val permission: String?, @StringRes val title: Int, @StringRes val body: Int, @StringRes val check: Int) {
        CALL_PHONE(Perms.CALL_PHONE, R.string.onboarding_call_phone_title, R.string.onboarding_call_phone_body, R.string.onboarding_check_call_phone),
        CALL_LOG(Perms.READ_CALL_LOG, R.string.onboarding_call_log_title, R.string.onboarding_call_log_body, R.string.onboarding_check_call_log),
        PHONE_STATE(Perms.READ_PHONE_STATE, R.string.onboarding_phone_state_title, R.string.onboarding_phone_state_body, R.string.onboarding_check_phone_state),
        NOTIFICATIONS(Perms.POST_NOTIFICATIONS, R.string.onboarding_notifications_title, R.string.onboarding_notifications_body, R.string.onboarding_check_notifications),
        BATTERY(null, R.string.onboarding_battery_title, R.string.onboarding_battery_body, R.string.onboarding_check_battery),
        AUTOSTART(null, R.string.onboarding_autostart_title, 0, R.string.onboarding_check_autostart),
    }

    private lateinit var binding: ActivityPermissionOnboardingBinding

    /** The steps that apply on this phone; [index] == its size is the closing step. */
    private lateinit var steps: List<Step>
    private var index = 0
    private val skipped = mutableSetOf<Step>()
    private val denied = mutableSetOf<Step>()

    private val requestPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) advance() else {
            steps.getOrNull(index)?.let(denied::add)
            render()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPermissionOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        steps = Step.values().filter {
            when (it) {
                Step.NOTIFICATIONS -> Perms.isApplicable(Perms.POST_NOTIFICATIONS)
                Step.AUTOSTART -> OemAutostartHelper.isRestrictiveVendor()
                else -> true
            }
        }
        // Starts at the first step still open, so a review lands on what is missing.
        index = steps.indexOfFirst { !isDone(it) }.takeIf { it >= 0 } ?: steps.size
        binding.primaryButton.setOnClickListener { onPrimary() }
        binding.secondaryButton.setOnClickListener { onSecondary() }
        for (step in steps) rowOf(step).first.setOnClickListener { index = steps.indexOf(step); render() }
        binding.checklistFootnoteText.text = Words.phrase(
            this, R.string.onboarding_checklist_footnote, R.string.t_onboarding_checklist_footnote, listOf("leads")
        )
        if (NumberPolicy.isMasked(TokenStore.get(this).numberPolicy)) binding.numberPolicyNoteText.visibility = View.VISIBLE
    }

    /** The permission dialog and the settings screens change what is granted, so each return re-reads it. */
    override fun onResume() {
        super.onResume()
        render()
    }

    private fun isDone(step: Step): Boolean = when (step) {
        Step.BATTERY -> BatteryOptimization.isIgnoring(this)
        // Whether auto-start is on can't be read back; having opened its screen counts.
        Step.AUTOSTART -> OemAutostartHelper.isAutostartConfirmed(this) || OemAutostartHelper.autostartOpenedAt(this) > 0
        else -> Perms.isGranted(this, step.permission!!)
    }

    /** Denied with "don't ask again": only the app's settings page can grant it now. */
    private fun isBlocked(step: Step): Boolean =
        step in denied && !shouldShowRequestPermissionRationale(step.permission!!)

    private fun render() {
        for (step in Step.values()) renderRow(step)
        binding.stepProgress.max = steps.size
        binding.stepProgress.progress = index + 1
        val step = steps.getOrNull(index) ?: return renderClosing()
        binding.stepCounterText.visibility = View.VISIBLE
        binding.stepCounterText.text = getString(R.string.onboarding_step_counter, index + 1, steps.size)
        binding.stepTitleText.text = when (step) {
            Step.CALL_PHONE -> Words.phrase(this, step.title, R.string.t_onboarding_call_phone_title, listOf("leads"))
            Step.AUTOSTART -> getString(step.title, OemAutostartHelper.vendorName(this))
            else -> getString(step.title)
        }
        binding.stepBodyText.text = when (step) {
            Step.CALL_PHONE -> Words.phrase(this, step.body, R.string.t_onboarding_call_phone_body, listOf("lead"))
            Step.AUTOSTART -> OemAutostartHelper.instructions(this)
            else -> getString(step.body)
        }
        val done = isDone(step)
        val status = when {
            done -> stateOf(step)
            step !in denied -> 0
            isBlocked(step) -> R.string.onboarding_denied_permanently
            step.permission in Perms.REQUIRED -> R.string.onboarding_denied_required
            else -> R.string.onboarding_denied_optional
        }
        binding.stepStatusCallout.visibility = if (status != 0) View.VISIBLE else View.GONE
        if (status != 0) {
            binding.stepStatusText.setText(status)
            binding.stepStatusIcon.setImageResource(if (done) R.drawable.ic_status_good else R.drawable.ic_status_missing)
        }
        binding.primaryButton.setText(
            when {
                done -> R.string.onboarding_action_done
                step == Step.BATTERY -> R.string.onboarding_action_open_battery
                step == Step.AUTOSTART -> R.string.onboarding_action_open_autostart
                isBlocked(step) -> R.string.onboarding_action_open_settings
                else -> R.string.onboarding_action_allow
            }
        )
        binding.secondaryButton.visibility = if (done) View.GONE else View.VISIBLE
        binding.secondaryButton.setText(R.string.onboarding_action_skip)
    }

    /** The closing step: all set, or which items are still open with a way back to them. */
    private fun renderClosing() {
        val open = steps.any { !isDone(it) }
        binding.stepCounterText.visibility = View.GONE
        binding.stepTitleText.setText(R.string.onboarding_done_title)
        binding.stepBodyText.setText(if (open) R.string.onboarding_done_body_gaps else R.string.onboarding_done_body_ok)
        binding.stepStatusCallout.visibility = View.GONE
        binding.primaryButton.setText(R.string.onboarding_action_finish)
        binding.secondaryButton.visibility = if (open) View.VISIBLE else View.GONE
        binding.secondaryButton.setText(R.string.onboarding_action_review_skipped)
    }

    private fun renderRow(step: Step) {
        val (_, icon, label) = rowOf(step)
        val state = when {
            step !in steps -> R.string.onboarding_state_not_needed
            isDone(step) -> stateOf(step)
            step in skipped -> R.string.onboarding_state_skipped
            else -> R.string.onboarding_state_missing
        }
        label.text = getString(R.string.onboarding_check_row, getString(step.check), getString(state))
        icon.setImageResource(
            when (state) {
                R.string.onboarding_state_allowed, R.string.onboarding_state_opened -> R.drawable.ic_status_good
                R.string.onboarding_state_missing -> R.drawable.ic_status_missing
                else -> R.drawable.ic_status_muted
            }
        )
    }

    private fun stateOf(step: Step): Int =
        if (step == Step.AUTOSTART) R.string.onboarding_state_opened else R.string.onboarding_state_allowed

    private fun rowOf(step: Step): Triple<LinearLayout, ImageView, TextView> = with(binding) {
        when (step) {
            Step.CALL_PHONE -> Triple(checkCallPhoneRow, checkCallPhoneIcon, checkCallPhone)
            Step.CALL_LOG -> Triple(checkReadCallLogRow, checkReadCallLogIcon, checkReadCallLog)
            Step.PHONE_STATE -> Triple(checkReadPhoneStateRow, checkReadPhoneStateIcon, checkReadPhoneState)
            Step.NOTIFICATIONS -> Triple(checkPostNotificationsRow, checkPostNotificationsIcon, checkPostNotifications)
            Step.BATTERY -> Triple(checkBatteryRow, checkBatteryIcon, checkBattery)
            Step.AUTOSTART -> Triple(checkAutostartRow, checkAutostartIcon, checkAutostart)
        }
    }

    private fun onPrimary() {
        val step = steps.getOrNull(index) ?: return finishSetup()
        val opened = when {
            isDone(step) -> { advance(); true }
            step == Step.BATTERY -> BatteryOptimization.request(this)
            step == Step.AUTOSTART ->
                OemAutostartHelper.openAutostartSettings(this) != OemAutostartHelper.LaunchResult.FAILED
            isBlocked(step) -> OemAutostartHelper.openAppSettings(this)
            else -> { requestPermission.launch(step.permission); true }
        }
        if (!opened) Toast.makeText(this, R.string.onboarding_open_failed, Toast.LENGTH_LONG).show()
    }

    private fun onSecondary() {
        val step = steps.getOrNull(index)
        if (step == null) {
            // Review: back to the first item still open.
            index = steps.indexOfFirst { !isDone(it) }.coerceAtLeast(0)
            render()
        } else {
            skipped += step
            advance()
        }
    }

    /** On to the next step still open, or the closing step. */
    private fun advance() {
        index = (index + 1..steps.size).first { it == steps.size || !isDone(steps[it]) }
        render()
    }

    private fun finishSetup() {
        OemAutostartHelper.markOnboardingDone(this)
        if (intent.getStringExtra(EXTRA_SOURCE) == SOURCE_ONBOARDING) startActivity(PostLoginRouter.nextIntent(this))
        finish()
    }

    companion object {
        private const val EXTRA_SOURCE = "source"
        private const val SOURCE_ONBOARDING = "onboarding"

        /** [step] is the source: "onboarding" after sign-in, "review" from elsewhere. */
        fun intent(context: Context, step: String): Intent =
            Intent(context, PermissionOnboardingActivity::class.java).putExtra(EXTRA_SOURCE, step)

        /** True once the walk-through has been finished on this device (and build). */
        fun isSetupComplete(context: Context): Boolean = !OemAutostartHelper.shouldShowOnboarding(context)
    }
}
