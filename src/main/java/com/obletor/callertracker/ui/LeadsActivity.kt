package com.obletor.callertracker.ui

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.obletor.callertracker.R
import com.obletor.callertracker.call.CallPermissions
import com.obletor.callertracker.call.CallPlacer
import com.obletor.callertracker.call.userMessage
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.databinding.ActivityLeadsBinding
import com.obletor.callertracker.oem.ServiceHealth
import com.obletor.callertracker.ui.leads.LeadAdapter
import com.obletor.callertracker.ui.leads.LeadsViewModel
import com.obletor.callertracker.ui.terminology.Words
import kotlinx.coroutines.launch

/**
 * The offline lead list.
 *
 * Shows the leads the local store holds and calls one on a tap; a pull fetches the list again.
 * Also reports the calls still waiting to upload ("Sync now"), the call monitor's health, and signs
 * out. The view model's streams are collected by [observeLeadsViewModel] while the screen is started.
 */
class LeadsActivity : AppCompatActivity() {

    val viewModel: LeadsViewModel by ViewModelLazy(
        LeadsViewModel::class, leadsViewModelStore(this), leadsViewModelFactory(this),
        leadsViewModelExtras(null, this),
    )
    lateinit var binding: ActivityLeadsBinding
    lateinit var adapter: LeadAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLeadsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        title = Words.title(this, "leads")

        // Calls need something that dials; the number policy is read once, as on the history screen.
        adapter = LeadAdapter(CallPlacer.hasDialer(this), TokenStore.get(this).numberPolicy) { lead ->
            // A placed call shows nothing here: its message would print the number, masked or not.
            CallPlacer.placeFrom(this, lead.id, lead.phone) { if (!it.isPlaced()) snack(it.userMessage(this)) }
        }
        binding.leadsRecycler.layoutManager = LinearLayoutManager(this)
        binding.leadsRecycler.adapter = adapter
        binding.swipeRefresh.setOnRefreshListener { viewModel.refresh() }
        binding.emptyActionButton.setOnClickListener { viewModel.refresh() }
        binding.syncStatusRow.setOnClickListener { viewModel.syncNow() }
        binding.restartMonitorButton.setOnClickListener {
            if (!CallPermissions.routeToOnboarding(this)) snack(getString(R.string.leads_msg_setup_unavailable))
        }
        viewModel.ensureSyncScheduled()

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { observeLeadsViewModel(this@LeadsActivity) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_leads, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_sync_now -> { viewModel.syncNow(); true }
        R.id.action_logout -> { confirmLogout(); true }
        else -> super.onOptionsItemSelected(item)
    }

    /** Asks before signing out; calls not yet uploaded are lost with the database, so it says so. */
    private fun confirmLogout() {
        val pending = viewModel.pendingCount.value
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.leads_logout_title)
            .setMessage(
                if (pending > 0) resources.getQuantityString(R.plurals.leads_logout_message_pending, pending, pending)
                else Words.phrase(this, R.string.leads_logout_message, R.string.t_leads_logout_message, "leads"),
            )
            .setPositiveButton(if (pending > 0) R.string.leads_action_sign_out_anyway else R.string.action_logout) { _, _ ->
                viewModel.logout()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun renderLeads(list: List<LeadEntity>) {
        adapter.submitList(list)
        renderListState()
    }

    /** Skeleton while the store is first read; then the list, or the empty state (never fetched or empty). */
    fun renderListState() {
        val loading = viewModel.listLoading.value
        val empty = viewModel.leads.value.isEmpty()
        binding.leadsSkeleton.isVisible = loading
        binding.leadsRecycler.isVisible = !loading && !empty
        binding.emptyGroup.isVisible = !loading && empty
        if (loading || !empty) return
        val first = !viewModel.everFetched.value
        binding.emptyText.text = if (first) {
            Words.phrase(this, R.string.leads_empty_title_first, R.string.t_leads_empty_title_first, "leads")
        } else {
            Words.phrase(this, R.string.empty_leads, R.string.t_empty_leads, "leads")
        }
        binding.emptyHintText.setText(if (first) R.string.leads_empty_hint_first else R.string.leads_empty_hint)
    }

    /** The "Sync now" row shows only while calls wait to upload. */
    fun renderSyncStatus() {
        val pending = viewModel.pendingCount.value
        binding.syncStatusRow.isVisible = pending > 0
        binding.pendingBadge.text = pending.toString()
        binding.syncStatusRow.contentDescription = getString(R.string.leads_cd_sync, pending)
    }

    fun renderMonitorHealth(snapshot: ServiceHealth.Snapshot) {
        val label = ServiceHealth.statusLabel(this, snapshot)
        binding.monitorStatusDot.backgroundTintList =
            ColorStateList.valueOf(ServiceHealth.statusColor(this, snapshot))
        binding.monitorStatusText.text = label
        binding.monitorStrip.contentDescription =
            getString(R.string.leads_cd_monitor, label, ServiceHealth.detailText(this, snapshot))
        binding.restartMonitorButton.isVisible = ServiceHealth.isActionable(snapshot)
    }

    fun snack(text: String) {
        Snackbar.make(binding.root, text, Snackbar.LENGTH_LONG).show()
    }

    /** Back to sign-in in a fresh task, with [message] shown there. */
    fun leaveForLogin(@StringRes message: Int) {
        LoginActivity.restart(this, message)
        finish()
    }
}
