package com.obletor.callertracker.ui

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.obletor.callertracker.R
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.databinding.ActivityHistoryBinding
import com.obletor.callertracker.ui.terminology.Words
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Local call history.
 *
 * The review surface for outcomes saved on this device. It shows only what the Room cache already holds,
 * re-labels itself to the configured vocabulary, and shows every dialled number per the number policy.
 */
class HistoryActivity : SecureActivity() {

    private lateinit var binding: ActivityHistoryBinding
    private lateinit var adapter: AttemptAdapter

    /** True if the database read failed — so the empty state can say so instead of a false "nothing yet". */
    private var loadFailed: Boolean = false

    private var loaded: Boolean = false
    /**
     * Shown only if no result has rendered by the time this runs, so a fast read never flashes the
     * skeleton; render() sets loaded first, so a run already queued does nothing.
     */
    private val skeletonReveal: Runnable = Runnable {
        if (!loaded) {
            binding.historySkeleton.visibility = View.VISIBLE
            binding.historyRecycler.visibility = View.GONE
            binding.emptyGroup.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationIconTint(ContextCompat.getColor(this, R.color.brand_on_primary))
        binding.toolbar.setNavigationOnClickListener { finish() }
        title = Words.title(this, "history")

        // Apply the operator's word overrides on screen.
        Words.observe(this) {
            binding.toolbar.title = Words.title(this, "history")
        }

        setUpList()
        armSkeleton()
        observeHistory()
    }

    override fun onDestroy() {
        // Stops a pending reveal from touching the views after the activity is gone.
        binding.root.removeCallbacks(skeletonReveal)
        super.onDestroy()
    }

    private fun armSkeleton() {
        binding.root.postDelayed(
            skeletonReveal,
            resources.getInteger(R.integer.skeleton_delay_ms).toLong(),
        )
    }

    private fun setUpList() {
        // Read the number policy once at wiring (matching the disposition labels); a mid-session change
        // takes effect on the next open.
        adapter = AttemptAdapter(dispositionLabels(), TokenStore.get(this).numberPolicy)
        binding.historyRecycler.apply {
            layoutManager = LinearLayoutManager(this@HistoryActivity)
            adapter = this@HistoryActivity.adapter
            setHasFixedSize(true)
            addItemDecoration(DividerItemDecoration(this@HistoryActivity, DividerItemDecoration.VERTICAL))
        }
    }

    /** snake_case disposition → its configured display label, built once. */
    private fun dispositionLabels(): Map<String, String> {
        val values = resources.getStringArray(R.array.disposition_values)
        val labels = resources.getStringArray(R.array.disposition_entries)
        // Only indices that have a label are paired. With 3 values and 2 labels, the third value
        // is left out and looked up as missing.
        return values.indices.mapNotNull { i ->
            labels.getOrNull(i)?.let { values[i] to it }
        }.toMap()
    }

    private fun observeHistory() {
        val db = AppDatabase.get(applicationContext)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Cleared on every restart so a later successful read drops the failure state.
                // catch ends the flow, so a retry happens only when the screen is started again.
                loadFailed = false
                // Each row resolved to its lead's name so the body names who was called. Subscribed to BOTH
                // streams so a live lead rename updates the rows already on screen.
                val attempts = db.attemptDao().observeAll()
                val leads = db.leadDao().observeAll()
                combine(attempts, leads) { list, leadRows ->
                    val names = leadRows.mapNotNull { l -> l.name?.trim()?.takeIf { it.isNotEmpty() }?.let { l.id to it } }.toMap()
                    list.map { HistoryRow(it, names[it.leadId]) }
                }
                    .catch { error ->
                        Log.w(TAG, "reading call history failed", error)
                        loadFailed = true
                        // The empty list still goes through render(), which then shows the failure
                        // message instead of leaving the skeleton up.
                        emit(emptyList())
                    }
                    .collect(::render)
            }
        }
    }

    private fun render(rows: List<HistoryRow>) {
        // Set before removing the callback so a reveal already in flight sees the data as loaded
        // and leaves the list alone.
        loaded = true
        binding.root.removeCallbacks(skeletonReveal)
        binding.historySkeleton.visibility = View.GONE
        adapter.submitList(rows)
        val hasRows = rows.isNotEmpty()
        binding.historyRecycler.visibility = if (hasRows) View.VISIBLE else View.GONE
        binding.emptyGroup.visibility = if (hasRows) View.GONE else View.VISIBLE
        // The empty-state icon and text only matter when there are no rows.
        if (hasRows) return
        // A failed read says so and stays retryable — the observeHistory subscription restarts when the
        // screen is started again.
        binding.emptyIcon.setImageResource(if (loadFailed) R.drawable.ic_warning else R.drawable.ic_history)
        binding.emptyTitleText.setText(
            if (loadFailed) R.string.history_load_failed_title else R.string.history_empty_title,
        )
        binding.emptyText.setText(if (loadFailed) R.string.history_load_failed else R.string.history_empty)
    }

    private companion object {
        const val TAG = "HistoryActivity"
    }
}
