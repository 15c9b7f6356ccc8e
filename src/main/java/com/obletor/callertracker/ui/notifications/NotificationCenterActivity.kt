/*
 * Shows the notice list with a loading skeleton and an empty or failure state, and turns taps and
 * a menu action into view-model calls. onCreate binds the toolbar and the list. While the screen
 * is at least started, it combines the view model's notices, loading and failed flows and redraws
 * through render on each emission. Row taps reach open through the adapter's callback. Both open
 * and the mark-all dialog run their work in lifecycleScope, so that work is cancelled when the
 * activity is destroyed.
 */
package com.obletor.callertracker.ui.notifications

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.obletor.callertracker.R
import com.obletor.callertracker.data.local.NotificationEntity
import com.obletor.callertracker.databinding.ActivityNotificationCenterBinding
import com.obletor.callertracker.nav.LeadRoutes
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The in-app notification centre: the most recent notices, unread ones marked.
 *
 * Tapping a row marks it read and opens its lead when the lead is still on this
 * device; the menu marks every row read. Each read is queued for upload by
 * [NotificationCenterViewModel] through the notification centre.
 */
class NotificationCenterActivity : AppCompatActivity() {

    private lateinit var binding: ActivityNotificationCenterBinding
    private val viewModel: NotificationCenterViewModel by viewModels()
    /**
     * Built at construction with open as its row-click callback; open runs only when a row is
     * tapped, after onCreate has set everything up.
     */
    private val adapter = NotificationAdapter(::open)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotificationCenterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.notificationsRecycler.layoutManager = LinearLayoutManager(this)
        binding.notificationsRecycler.adapter = adapter

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // render returns Unit, so the combined flow carries nothing and the empty collect
                // only keeps it running; a change in any of the three flows re-renders with the
                // latest value of all three.
                combine(viewModel.notifications, viewModel.loading, viewModel.failed, ::render).collect {}
            }
        }
    }

    private fun render(rows: List<NotificationEntity>, loading: Boolean, failed: Boolean) {
        adapter.submitList(rows)
        // The skeleton stands in until the first list arrives, which may be an empty one.
        binding.notificationsSkeleton.visibility = if (loading) View.VISIBLE else View.GONE
        // The list is hidden whenever there are no rows, even while the skeleton shows.
        binding.notificationsRecycler.visibility = if (rows.isNotEmpty()) View.VISIBLE else View.GONE
        // The empty state shows only once loading ends with no rows: loading=false, rows=[] and
        // failed=true shows the warning icon and load-failed texts, while failed=false shows the
        // bell.
        val empty = !loading && rows.isEmpty()
        binding.notificationsEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        // The icon and texts below are set only when the empty state is visible.
        if (!empty) return
        binding.notificationsEmptyIcon.setImageResource(if (failed) R.drawable.ic_warning else R.drawable.ic_bell)
        binding.notificationsEmptyTitle.setText(
            if (failed) R.string.notifications_load_failed_title else R.string.notifications_empty_title,
        )
        binding.notificationsEmptyBody.setText(
            if (failed) R.string.notifications_load_failed else R.string.notifications_empty_body,
        )
    }

    /** Marks [item] read, then opens its lead if this device still has it. */
    private fun open(item: NotificationEntity) {
        lifecycleScope.launch {
            // Runs before the lead check, so the row is marked read even when it has no lead or
            // its lead is gone.
            viewModel.markRead(item.id)
            val leadId = item.leadId ?: return@launch
            // Checked on every tap, since a notice can outlive its lead on this device.
            if (viewModel.leadExists(leadId)) {
                startActivity(LeadRoutes.contextCard(this@NotificationCenterActivity, leadId, item.followupId))
            } else {
                Toast.makeText(this@NotificationCenterActivity, R.string.notifications_lead_unavailable, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_notification_center, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item goes to the default handling.
        if (item.itemId != R.id.action_mark_all_read) return super.onOptionsItemSelected(item)
        // With nothing unread, a toast replaces the confirmation dialog and nothing is marked.
        if (!viewModel.hasUnread()) {
            Toast.makeText(this, R.string.notifications_all_read, Toast.LENGTH_SHORT).show()
            return true
        }
        // Marking happens only on the positive button, launched in lifecycleScope because the
        // click callback is not a coroutine.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.notifications_mark_all_read_title)
            .setMessage(R.string.notifications_mark_all_read_message)
            .setPositiveButton(R.string.notifications_mark_all_read) { _, _ ->
                lifecycleScope.launch { viewModel.markAllRead() }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        return true
    }
}
