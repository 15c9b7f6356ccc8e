/*
 * Turns HistoryRow items into attempt list rows for a RecyclerView. The ListAdapter diffs each
 * submitted list by attempt uuid. Each view holder gets the disposition label map and number
 * policy, and every bind fills in the title, detail and status views. The status line picks one of
 * four texts from the synced flag, the trimmed lastError and the upload try count.
 */
package com.obletor.callertracker.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.obletor.callertracker.R
import com.obletor.callertracker.data.local.PendingAttempt
import com.obletor.callertracker.databinding.ItemAttemptBinding
import com.obletor.callertracker.util.PhoneDisplay
import com.obletor.callertracker.util.TimeFmt

/**
 * Lists recent attempts: title = lead name or phone, detail =
 * disposition, duration and start time, status = sync state.
 *
 * Display name resolves `row.leadName ?: PhoneDisplay.forList(phone,
 * null, numberPolicy)`.
 */
internal class AttemptAdapter(
    private val dispositionLabels: Map<String, String>, private val numberPolicy: String?,
) : ListAdapter<HistoryRow, AttemptAdapter.AttemptViewHolder>(DIFF) {
    private companion object {
        /**
         * Rows with the same attempt uuid count as the same item, so an updated attempt rebinds in
         * place instead of being removed and re-inserted; contents use HistoryRow equality, so any
         * changed field triggers a rebind.
         */
        val DIFF: DiffUtil.ItemCallback<HistoryRow> =
            object : DiffUtil.ItemCallback<HistoryRow>() {
                override fun areItemsTheSame(
                    oldItem: HistoryRow, newItem: HistoryRow,
                ): Boolean = oldItem.attempt.uuid == newItem.attempt.uuid

                override fun areContentsTheSame(
                    oldItem: HistoryRow, newItem: HistoryRow,
                ): Boolean = oldItem == newItem
            }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int,
    ): AttemptViewHolder {
        val binding = ItemAttemptBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AttemptViewHolder(binding, this.dispositionLabels, this.numberPolicy)
    }

    override fun onBindViewHolder(
        holder: AttemptViewHolder, position: Int,
    ) {
        holder.bind(getItem(position)!!)
    }

    class AttemptViewHolder(
        private val binding: ItemAttemptBinding,
        private val dispositionLabels: Map<String, String>,
        private val numberPolicy: String?,
    ) : RecyclerView.ViewHolder(binding.getRoot()) {
        fun bind(row: HistoryRow) {
            val ctx = binding.getRoot().context
            val attempt: PendingAttempt = row.attempt

            binding.attemptTitleText.setText(
                row.leadName ?: PhoneDisplay.forList(attempt.phone, null, this.numberPolicy),
            )
            // A disposition code with no entry in dispositionLabels falls back to the raw stored
            // code, so unmapped codes still show something.
            val disposition: String? = dispositionLabels[attempt.disposition]
            val resolvedDisposition: String = if (disposition != null) disposition else attempt.disposition
            binding.attemptDetailText.setText(
                ctx.getString(
                    R.string.history_detail, resolvedDisposition,
                    TimeFmt.duration(attempt.durationSec), TimeFmt.humanShort(attempt.startedAt),
                ),
            )
            binding.attemptStatusText.setText(statusLine(ctx, attempt))
        }

        private fun statusLine(
            ctx: Context, attempt: PendingAttempt,
        ): String {
            val lastErrorRaw: String? = attempt.lastError
            // A null, empty or whitespace-only error is treated as no error, so it does not pick
            // an error branch and does not add the uuid line.
            var lastError: String? = if (lastErrorRaw == null) null else lastErrorRaw.trim()
            if (lastError != null && lastError.length == 0) {
                lastError = null
            }
            val detail: String
            // Branch order matters: synced wins over any leftover error, and an error with zero or
            // negative attempts shows bare; otherwise, for example, attempts = 3 shows the error
            // with the plural tries string for 3.
            if (attempt.synced) {
                detail = ctx.getString(R.string.history_status_synced)
            } else if (lastError == null) {
                detail = ctx.getString(R.string.history_status_waiting)
            } else if (attempt.attempts <= 0) {
                detail = lastError
            } else {
                detail = ctx.getString(
                    R.string.history_status_error, lastError,
                    ctx.getResources().getQuantityString(R.plurals.history_upload_tries, attempt.attempts, attempt.attempts),
                )
            }
            // Whenever a non-blank error exists, even on a synced row, the attempt uuid is
            // appended on its own line.
            return if (lastError != null) {
                detail + "\n" + attempt.uuid
            } else {
                detail
            }
        }
    }
}
