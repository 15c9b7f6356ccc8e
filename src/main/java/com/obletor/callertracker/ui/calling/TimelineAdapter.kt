/*
 * Shows a lead's earlier call attempts as RecyclerView rows. Lists submitted to the ListAdapter
 * are compared with DIFF, and each changed position is handed to ViewHolder.bind. That method
 * fills the disposition chip, accent bar, time line, note, sentiment and caller from one
 * AttemptHistoryEntity, then builds a single content description from the same strings. Optional
 * parts are hidden with GONE rather than left blank.
 */
package com.obletor.callertracker.ui.calling

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.obletor.callertracker.R
import com.obletor.callertracker.data.Sentiment
import com.obletor.callertracker.data.local.AttemptHistoryEntity
import com.obletor.callertracker.databinding.ItemCallingTimelineBinding
import com.obletor.callertracker.ui.terminology.Words
import com.obletor.callertracker.ui.theme.DispositionPalette
import com.obletor.callertracker.util.TimeFmt

/**
 * A lead's previous attempts.
 *
 * Each row shows the disposition, coloured from [DispositionPalette], followed by the time,
 * note, sentiment and caller.
 */
class TimelineAdapter : ListAdapter<AttemptHistoryEntity, TimelineAdapter.ViewHolder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemCallingTimelineBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class ViewHolder(private val binding: ItemCallingTimelineBinding) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(binding.root) {

        /**
         * Holders are recycled, so every optional view gets its visibility set on each bind, both
         * ways. Otherwise a view hidden for one row would stay hidden for the next row that needs
         * it.
         */
        fun bind(row: AttemptHistoryEntity) {
            val context = binding.root.context
            // The tokens hold three colour resource ids: the chip background (container), the chip
            // text (onContainer) and the accent bar (hue). Each id is resolved through
            // ContextCompat.getColor.
            val tokens = DispositionPalette.forDisposition(row.disposition)

            val dispositionLabel = Words.disposition(context, row.disposition)
            binding.timelineDisposition.text = dispositionLabel
            binding.timelineDisposition.backgroundTintList =
                ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(context, tokens.container))
            binding.timelineDisposition.setTextColor(
                androidx.core.content.ContextCompat.getColor(context, tokens.onContainer)
            )
            binding.timelineAccentBar.backgroundTintList =
                ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(context, tokens.hue))

            val whenText = whenLine(context, row)
            binding.timelineWhen.text = whenText

            // Hide the note line when there is no note.
            val noteText = row.notes?.trim().orEmpty()
            binding.timelineNote.text = noteText
            binding.timelineNote.visibility = if (noteText.isEmpty()) View.GONE else View.VISIBLE

            val hasSentiment = Sentiment.isValid(row.sentiment)
            binding.timelineSentimentRow.visibility = if (hasSentiment) View.VISIBLE else View.GONE
            // The sentiment views are only refilled when the row has a valid sentiment. Stale icon
            // or text left over from a recycled row stays hidden behind GONE.
            if (hasSentiment) {
                binding.timelineSentimentIcon.setImageResource(DispositionPalette.sentimentIcon(row.sentiment))
                binding.timelineSentimentIcon.imageTintList = ColorStateList.valueOf(
                    androidx.core.content.ContextCompat.getColor(context, DispositionPalette.sentimentTint(row.sentiment))
                )
                binding.timelineSentiment.text = context.getString(DispositionPalette.sentimentLabel(row.sentiment))
            }

            // Hidden when there is no caller name.
            val caller = row.callerName?.trim().orEmpty()
            binding.timelineCaller.visibility = if (caller.isEmpty()) View.GONE else View.VISIBLE
            // The text is only set when there is a name, so a hidden caller view may keep an
            // earlier row's text.
            if (caller.isNotEmpty()) {
                binding.timelineCaller.text = context.getString(R.string.calling_timeline_by, caller)
            }

            // Parts are joined with ". " in display order. For example, a row with no note, no
            // valid sentiment and no caller is read as just "<label>. <when>".
            binding.root.contentDescription = buildString {
                append(dispositionLabel).append(". ").append(whenText)
                if (noteText.isNotEmpty()) append(". ").append(noteText)
                if (hasSentiment) append(". ").append(context.getString(DispositionPalette.sentimentLabel(row.sentiment)))
                if (caller.isNotEmpty()) append(". ").append(context.getString(R.string.calling_timeline_by, caller))
            }
        }

        /** Start time and duration, or the no-answer label when the call lasted zero seconds. */
        private fun whenLine(context: android.content.Context, row: AttemptHistoryEntity): String {
            val date = TimeFmt.humanShort(row.startedAt)
            // A positive durationSec is formatted, so 95 goes to TimeFmt.duration(95). Zero or a
            // negative value gives the no-answer string. Either result is placed after the date in
            // calling_timeline_meta.
            val duration = if (row.durationSec > 0) {
                TimeFmt.duration(row.durationSec)
            } else {
                context.getString(R.string.calling_timeline_no_answer)
            }
            return context.getString(R.string.calling_timeline_meta, date, duration)
        }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<AttemptHistoryEntity>() {
            // Rows are matched by id, so an edited attempt is treated as a change to the same row
            // rather than a removal plus an insertion.
            override fun areItemsTheSame(oldItem: AttemptHistoryEntity, newItem: AttemptHistoryEntity) =
                oldItem.id == newItem.id

            // This uses the entity's equals, and any difference it reports makes the row bind
            // again.
            override fun areContentsTheSame(oldItem: AttemptHistoryEntity, newItem: AttemptHistoryEntity) =
                oldItem == newItem
        }
    }
}
