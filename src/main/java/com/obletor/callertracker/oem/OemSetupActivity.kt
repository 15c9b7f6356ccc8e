/*
 * Shows the setup steps for keeping the call monitor running, each row with its state and a button
 * that opens the matching settings screen. onCreate fills the fixed texts and wires the buttons
 * once. render repaints every status row from one ServiceHealth snapshot, on each resume and after
 * the auto-start checkbox changes.
 */
package com.obletor.callertracker.oem

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.obletor.callertracker.R
import com.obletor.callertracker.databinding.ActivityOemSetupBinding
import com.obletor.callertracker.ui.terminology.Words

/**
 * Phone setup: the steps that keep the call monitor alive on this device — the maker's auto-start
 * screen ([OemAutostartHelper]), battery optimisation ([BatteryOptimization]) and notifications —
 * each with its state, under the monitor's health ([ServiceHealth]). Reached from the menu
 * ([OemSetupMenu]); the states are read again on every return from a settings screen.
 */
class OemSetupActivity : AppCompatActivity() {

    /**
     * Set in onCreate; render first runs from onResume, which follows onCreate, so the binding is
     * ready by then.
     */
    private lateinit var binding: ActivityOemSetupBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOemSetupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // These texts are set once here and are not refreshed by render.
        binding.deviceText.text = OemAutostartHelper.deviceSummary(this)
        binding.autostartTitle.text = getString(R.string.oem_step_autostart_title, OemAutostartHelper.vendorName(this))
        binding.autostartBody.text = OemAutostartHelper.instructions(this)
        binding.autostartButton.setText(
            if (OemAutostartHelper.hasVendorScreen(this)) R.string.oem_action_open_autostart else R.string.oem_action_open_app_settings,
        )
        binding.reopenHintText.text = Words.phrase(this, R.string.oem_reopen_hint, R.string.t_oem_reopen_hint, "queue")

        binding.autostartButton.setOnClickListener {
            // Opening the vendor screen needs no message; falling back to app settings, or opening
            // nothing, is reported with a long toast.
            when (OemAutostartHelper.openAutostartSettings(this)) {
                OemAutostartHelper.LaunchResult.OPENED_VENDOR -> Unit
                OemAutostartHelper.LaunchResult.OPENED_APP_SETTINGS -> toast(R.string.oem_toast_fallback_settings)
                OemAutostartHelper.LaunchResult.FAILED -> toast(R.string.oem_toast_no_settings_screen)
            }
        }
        // The stored value is applied before the listener is attached, so restoring it neither
        // writes it back nor triggers render.
        binding.autostartConfirmCheck.isChecked = OemAutostartHelper.isAutostartConfirmed(this)
        binding.autostartConfirmCheck.setOnCheckedChangeListener { _, checked ->
            OemAutostartHelper.setAutostartConfirmed(this, checked)
            // Repaints at once, without waiting for the next resume.
            render()
        }
        binding.batteryButton.setOnClickListener {
            // request returns false when no settings screen could be opened.
            if (!BatteryOptimization.request(this)) toast(R.string.oem_toast_no_settings_screen)
        }
        binding.notificationButton.setOnClickListener {
            if (!OemAutostartHelper.openNotificationSettings(this)) toast(R.string.oem_toast_no_settings_screen)
        }
        // Done leaves; a battery exemption still missing is asked for on the way out.
        binding.doneButton.setOnClickListener {
            // Its result is ignored here: no toast is shown, and finish runs either way.
            BatteryOptimization.request(this)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // On first start this is the first render, since onCreate does not call it.
        render()
    }

    /**
     * Each row's icon, text, button label and enabled state come from one snapshot, so the rows
     * cannot disagree within a repaint.
     */
    private fun render() {
        val health = ServiceHealth.snapshot(this)
        binding.healthStatus.text = ServiceHealth.statusLabel(this, health)
        binding.healthDetail.text = ServiceHealth.detailText(this, health)
        binding.healthIcon.setImageResource(if (health.isHealthy) R.drawable.ic_status_good else R.drawable.ic_warning)
        binding.healthIcon.imageTintList = ColorStateList.valueOf(ServiceHealth.statusColor(this, health))

        val battery = health.ignoringBatteryOptimizations
        binding.batteryStatusIcon.setImageResource(if (battery) R.drawable.ic_status_good else R.drawable.ic_status_missing)
        binding.batteryStatus.setText(if (battery) R.string.oem_status_battery_allowed else R.string.oem_status_battery_pending)
        binding.batteryButton.setText(if (battery) R.string.oem_action_battery_done else R.string.oem_action_allow_battery)
        // A step already done leaves its button disabled, showing the done label.
        binding.batteryButton.isEnabled = !battery

        // Both must hold: with notifications on but the monitor channel off, the step still shows
        // as off and its button stays enabled.
        val notifications = health.notificationsEnabled && health.monitorChannelEnabled
        binding.notificationStatusIcon.setImageResource(if (notifications) R.drawable.ic_status_good else R.drawable.ic_status_missing)
        binding.notificationStatus.setText(if (notifications) R.string.oem_status_notifications_on else R.string.oem_status_notifications_off)
        binding.notificationButton.setText(if (notifications) R.string.oem_action_notifications_done else R.string.oem_action_allow_notifications)
        binding.notificationButton.isEnabled = !notifications
    }

    private fun toast(@StringRes text: Int) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        // Builds the explicit intent for this screen and starts it from the given context.
        fun open(context: Context) {
            context.startActivity(Intent(context, OemSetupActivity::class.java))
        }
    }
}
