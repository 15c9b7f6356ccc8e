package com.obletor.callertracker.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import com.obletor.callertracker.R
import com.obletor.callertracker.alarm.NotificationActions
import com.obletor.callertracker.data.AppUpdateNotice
import com.obletor.callertracker.data.remote.FigurePeriodDto
import com.obletor.callertracker.data.remote.MyFiguresDto
import com.obletor.callertracker.databinding.ActivityTodayBinding
import com.obletor.callertracker.oem.OemSetupMenu
import com.obletor.callertracker.oem.ServiceHealth
import com.obletor.callertracker.sync.CrashRecovery
import com.obletor.callertracker.ui.brochures.BrochuresActivity
import com.obletor.callertracker.ui.leads.LeadsViewModel
import com.obletor.callertracker.ui.terminology.Words
import com.obletor.callertracker.ui.today.TalkTime
import com.obletor.callertracker.ui.today.TodayDestinations
import com.obletor.callertracker.ui.today.TodayViewModel
import com.obletor.callertracker.util.TimeFmt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Today: where a signed-in caller lands. The day's figures against their targets, the follow-up
 * load, what waits to upload, the notifications, the call monitor's health and the way into
 * calling. Each part is drawn by one render method; the observers in this package call them when
 * the view model's flows emit (see [launchObservers]).
 */
class TodayActivity : AppCompatActivity() {

    internal val viewModel: TodayViewModel by viewModels()
    internal lateinit var binding: ActivityTodayBinding
    /** Sign-out runs the lead list's own cleanup. */
    private val leadsViewModel: LeadsViewModel by viewModels()

    /**
     * Shown only if the first read has not finished when this runs, so a fast read never flashes
     * the skeleton.
     */
    private val skeletonReveal = Runnable {
        binding.todaySkeleton.isVisible = true
        binding.todayScroll.isVisible = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTodayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        relabel()
        // Apply the operator's word overrides on screen.
        Words.observe(this) {
            relabel()
            invalidateOptionsMenu()
        }

        binding.notificationsBell.setOnClickListener {
            startActivity(NotificationActions.notificationCentreIntent(this))
        }
        binding.startCallingButton.setOnClickListener { startCalling() }
        binding.syncNowButton.setOnClickListener { syncNow() }
        binding.monitorFixButton.setOnClickListener {
            startActivity(PermissionOnboardingActivity.intent(this, "review"))
        }
        binding.updateButton.setOnClickListener {
            AppUpdateNotice.current(this)?.url?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
        // A first strip before the first poll of the monitor's health arrives.
        renderMonitorHealth(snapshotServiceHealth())
        viewModel.ensureSyncScheduled()

        lifecycleScope.launch {
            if (withContext(Dispatchers.IO) { DeadManWipeCheck(this@TodayActivity).check() }) {
                leaveForLogin(R.string.error_login_dead_man)
            }
        }
        // A 401 from a background sync marks the session expired even while the screen is stopped;
        // it leaves for sign-in when the screen is next started.
        lifecycleScope.launch { SessionExpiryObserver(this@TodayActivity).run() }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launchObservers(this@TodayActivity)
                launch { MonitorHealthObserver(this@TodayActivity).run() }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A call left without its outcome after a crash: the disposition screen for it.
        lifecycleScope.launch { CrashRecovery.promptIfNeeded(this@TodayActivity) }
    }

    override fun onDestroy() {
        // Stops a pending reveal from touching the views after the activity is gone.
        binding.root.removeCallbacks(skeletonReveal)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_today, menu)
        OemSetupMenu.inject(menu)
        menu.findItem(R.id.action_lead_list).title =
            Words.phrase(this, R.string.today_action_lead_list, R.string.t_today_action_lead_list, Words.cap("lead"))
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_lead_list -> startActivity(Intent(this, LeadsActivity::class.java))
            R.id.action_setup -> startActivity(PermissionOnboardingActivity.intent(this, "review"))
            R.id.action_sync_now -> syncNow()
            R.id.action_history -> startActivity(Intent(this, HistoryActivity::class.java))
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.action_brochures -> startActivity(Intent(this, BrochuresActivity::class.java))
            R.id.action_logout -> with(leadsViewModel) {
                logout()
                lifecycleScope.launch { signedOut.first { it }; leaveForLogin(R.string.leads_msg_signed_out) }
            }
            else -> return OemSetupMenu.handle(this, item) || super.onOptionsItemSelected(item)
        }
        return true
    }

    /** The texts that follow the terminology. */
    private fun relabel() {
        title = Words.title(this, "today")
        binding.tileDueLabel.text = dueTileLabel()
    }

    private fun syncNow() = viewModel.syncNow(
        getString(R.string.today_sync_nothing),
        getString(R.string.today_sync_queued),
        getString(R.string.today_sync_failed),
    )

    /** Calling mode when this build has it; otherwise a message pointing to the lead list. */
    private fun startCalling() {
        val intent = TodayDestinations.callingModeIntent(this)
        if (intent != null) {
            startActivity(intent)
        } else {
            snack(Words.phrase(this, R.string.today_calling_unavailable, R.string.t_today_calling_unavailable, "lead"))
        }
    }

    // ── Renders (called by the observers) ──────────────────────────────────────────────────

    /** Calls today against the daily target; a target of 0 means none is set. */
    internal fun renderRing() {
        val calls = viewModel.callsToday.value
        val target = viewModel.dailyTarget.value
        binding.progressRing.progress = if (target > 0) calls.toFloat() / target else 0f
        binding.ringValueText.text = calls.toString()
        binding.ringLabelText.text =
            if (target > 0) getString(R.string.today_ring_of_target_calls, target)
            else getString(R.string.today_ring_calls_label)
        binding.ringCaptionText.text = when {
            target <= 0 -> getString(R.string.today_ring_no_target)
            calls >= target -> getString(R.string.today_ring_target_met)
            else -> resources.getQuantityString(R.plurals.today_ring_remaining, target - calls, target - calls)
        }
        binding.ringCard.contentDescription =
            if (target > 0) getString(R.string.today_cd_ring, calls, target)
            else getString(R.string.today_cd_ring_no_target, calls)
    }

    internal fun renderTalk() {
        val talk = TalkTime.of(viewModel.talkSecondsToday.value, viewModel.talkTargetMin.value)
        binding.talkSummaryText.text = talk.summary
        binding.talkProgress.setProgressCompat(talk.percent, false)
        binding.talkCaptionText.text =
            talk.remainingText?.let { getString(R.string.today_talk_to_go, it) } ?: getString(R.string.today_talk_done)
        binding.talkCard.contentDescription = getString(R.string.today_talk_cd, talk.summary)
    }

    /** A stat tile: this text shows the value; the card reads out label and value. */
    internal fun TextView.bindTile(card: MaterialCardView, value: Int, label: String) {
        text = value.toString()
        card.contentDescription = getString(R.string.today_cd_stat, label, value)
    }

    internal fun dueTileLabel(): String =
        Words.phrase(this, R.string.today_stat_due, R.string.t_today_stat_due, Words.cap("follow_ups"))

    internal fun renderOverdue(count: Int) {
        binding.tileOverdueValue.bindTile(binding.tileOverdue, count, getString(R.string.today_stat_overdue))
        tint(binding.tileOverdueIcon, if (count > 0) R.color.bucket_overdue else R.color.status_good)
    }

    /** Last sync, and the unsynced tile: both read what is waiting to upload. */
    internal fun renderSync() {
        val last = viewModel.lastSyncMillis.value
        val unsynced = viewModel.unsyncedCount.value
        binding.syncStatusText.text = if (last == null) {
            getString(R.string.today_sync_never_hint)
        } else {
            getString(R.string.today_sync_last, TimeFmt.humanShort(last))
        }
        binding.tileUnsyncedValue.bindTile(binding.tileUnsynced, unsynced, getString(R.string.today_stat_unsynced))
        val state = if (unsynced > 0) R.color.status_warning else R.color.status_good
        tint(binding.tileUnsyncedIcon, state)
        tint(binding.syncStatusIcon, state)
    }

    /**
     * The banner: calls waiting to upload come first; otherwise an empty call list says whether
     * the day's calls cleared it or nothing came yet. Hidden while there is something to call.
     */
    internal fun renderNotice() {
        val unsynced = viewModel.unsyncedCount.value
        val calls = viewModel.callsToday.value
        val (icon, title, body) = when {
            unsynced > 0 -> Triple(
                R.drawable.ic_warning,
                getString(R.string.today_notice_offline_title),
                resources.getQuantityString(R.plurals.today_notice_offline_pending, unsynced, unsynced),
            )
            viewModel.callableQueueCount.value > 0 -> {
                binding.todayNotice.isVisible = false
                return
            }
            calls > 0 -> Triple(
                R.drawable.ic_target,
                getString(R.string.today_notice_cleared_title),
                Words.phrase(this, R.string.today_notice_cleared_body, R.string.t_today_notice_cleared_body, listOf("queue", "leads")),
            )
            else -> Triple(
                R.drawable.ic_call,
                getString(R.string.today_notice_empty_title),
                Words.phrase(this, R.string.today_notice_empty_body, R.string.t_today_notice_empty_body, listOf("queue", "leads")),
            )
        }
        binding.noticeIcon.setImageResource(icon)
        binding.noticeTitle.text = title
        binding.noticeBody.text = body
        binding.todayNotice.contentDescription = getString(R.string.today_cd_notice, title, body)
        binding.todayNotice.isVisible = true
    }

    internal fun renderQueueHint(count: Int) {
        binding.queueHintText.text =
            Words.quantity(this, R.plurals.today_queue_ready, R.plurals.t_today_queue_ready, count, "lead", "leads", count)
        binding.startCallingButton.isEnabled = count > 0
        binding.startCallingButton.text = if (count > 0) {
            getString(R.string.today_start_calling)
        } else {
            Words.phrase(this, R.string.today_start_calling_empty, R.string.t_today_start_calling_empty, Words.cap("queue"))
        }
    }

    /** Leads past their SLA; the card shows only while there are some. */
    internal fun renderSla(count: Int) {
        binding.slaCard.isVisible = count > 0
        binding.slaText.text = resources.getQuantityString(
            R.plurals.today_sla_waiting, count, count, Words.of(this, if (count == 1) "lead" else "leads"),
        )
    }

    internal fun renderErpFigures(f: MyFiguresDto) {
        binding.erpCard.isVisible = true
        binding.erpTodayText.text = getString(R.string.today_erp_today, erpLine(f.today))
        binding.erpMonthText.text = getString(R.string.today_erp_month, erpLine(f.month))
        binding.erpRankText.isVisible = f.arena != null
        f.arena?.let { binding.erpRankText.text = getString(R.string.today_erp_rank, it.rank, it.of, it.points) }
    }

    private fun erpLine(p: FigurePeriodDto?): String =
        getString(R.string.today_erp_line, p?.visitsDone ?: 0, p?.visitsPlanned ?: 0, p?.orders ?: 0)

    internal fun renderBell(count: Int) {
        binding.notificationsBadge.isVisible = count > 0
        binding.notificationsBadge.text = count.toString()
        binding.notificationsBell.contentDescription =
            if (count > 0) getString(R.string.today_cd_notifications_unread, count)
            else getString(R.string.today_cd_notifications)
    }

    internal fun renderMonitorHealth(s: ServiceHealth.Snapshot) {
        val label = ServiceHealth.statusLabel(this, s)
        val detail = ServiceHealth.detailText(this, s)
        binding.monitorStatusText.text = label
        binding.monitorDetailText.text = detail
        ImageViewCompat.setImageTintList(
            binding.monitorStatusIcon, ColorStateList.valueOf(ServiceHealth.statusColor(this, s)),
        )
        binding.monitorFixButton.isVisible = ServiceHealth.isActionable(s)
        binding.monitorStrip.contentDescription = getString(R.string.today_cd_monitor, label, detail)
    }

    /** The update the server asked for, with its download link when it gave one. */
    internal fun renderUpdateNotice() {
        val notice = AppUpdateNotice.current(this)
        binding.updateCard.isVisible = notice != null
        binding.updateText.text = notice?.message
        binding.updateButton.isVisible = notice?.url != null
    }

    /** The skeleton shows only after [R.integer.skeleton_delay_ms] of loading. */
    internal fun renderLoading(show: Boolean) {
        binding.root.removeCallbacks(skeletonReveal)
        if (show) {
            binding.root.postDelayed(skeletonReveal, resources.getInteger(R.integer.skeleton_delay_ms).toLong())
        } else {
            binding.todaySkeleton.isVisible = false
            binding.todayScroll.isVisible = true
        }
    }

    internal fun snack(text: String) = Snackbar.make(binding.root, text, Snackbar.LENGTH_LONG).show()

    /** Back to sign-in with [msg], leaving nothing of this task behind. */
    internal fun leaveForLogin(@StringRes msg: Int) {
        if (isFinishing) return
        LoginActivity.restart(this, msg)
        finish()
    }

    private fun tint(icon: ImageView, color: Int) =
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(ContextCompat.getColor(this, color)))
}
