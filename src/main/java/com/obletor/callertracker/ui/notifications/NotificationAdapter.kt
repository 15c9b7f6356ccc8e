/*
 * Shows notification entities as list rows that are clickable, bold and dotted while unread.
 * ListAdapter compares each submitted list using DIFF. onCreateViewHolder inflates a row binding
 * and hands the click callback to the new ViewHolder. onBindViewHolder then calls bind with the
 * item at that position. bind fills every view from the item alone, so a recycled holder keeps
 * nothing from its previous row.
 */
package com.obletor.callertracker.ui.notifications

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obletor.callertracker.R
import com.obletor.callertracker.data.local.NotificationEntity
import com.obletor.callertracker.databinding.ItemNotificationCenterBinding
import com.obletor.callertracker.ui.today.RelativeTime

/**
 * Notification center list adapter.
 *
 * Unread rows are bold and show an unread dot. The whole row is clickable, and `onClick`
 * receives the item.
 */
class NotificationAdapter(
    private val onClick: (NotificationEntity) -> Unit,
) : ListAdapter<NotificationEntity, NotificationAdapter.ViewHolder>(DIFF) {

    class ViewHolder(
        private val binding: ItemNotificationCenterBinding,
        private val onClick: (NotificationEntity) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: NotificationEntity) {
            val ctx = binding.root.context
            val unread = item.readAt == null

            binding.notificationTitle.text = item.title
            binding.notificationTitle.setTypeface(null, if (unread) Typeface.BOLD else Typeface.NORMAL)

            // A null or whitespace-only body becomes empty, which hides the body view; for
            // example, "  " trims to "" and the view is set to GONE.
            val body = item.body?.trim().orEmpty()
            binding.notificationBody.text = body
            binding.notificationBody.visibility = if (body.isEmpty()) View.GONE else View.VISIBLE

            val time = RelativeTime.ago(ctx, item.createdAt)
            binding.notificationTime.text = time

            binding.notificationIcon.setImageResource(iconFor(item.type))
            binding.notificationIcon.imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(ctx, tintFor(item.type)),
            )

            // INVISIBLE, rather than GONE, keeps the dot's space reserved in the layout for read
            // rows too.
            binding.notificationUnreadDot.visibility = if (unread) View.VISIBLE else View.INVISIBLE
            binding.notificationUnreadDot.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(ctx, R.color.brand_destructive),
            )

            // The description reuses the displayed body and time strings and is prefixed with the
            // unread label only while readAt is null. With an empty body it falls back to title,
            // ". " and time.
            binding.notificationRow.contentDescription = buildString {
                if (unread) append(ctx.getString(R.string.notifications_unread_label)).append(". ")
                append(
                    if (body.isEmpty()) "${item.title}. $time"
                    else ctx.getString(R.string.notifications_cd_item, item.title, body, time),
                )
            }

            // The listener is set again on every bind, so a recycled holder reports the item
            // currently bound to it.
            binding.notificationRow.setOnClickListener { onClick(item) }
        }

        /**
         * A null or unlisted type gets the bell icon. "lead_assigned" has no case in tintFor, so
         * it is tinted brand_primary.
         */
        private fun iconFor(type: String?): Int = when (type) {
            "lead_assigned" -> R.drawable.ic_call
            "followup_due" -> R.drawable.ic_followup
            "target" -> R.drawable.ic_target
            "system" -> R.drawable.ic_warning
            else -> R.drawable.ic_bell
        }

        private fun tintFor(type: String?): Int = when (type) {
            "followup_due" -> R.color.bucket_due
            "target" -> R.color.status_good_text
            "system" -> R.color.status_warning_text
            else -> R.color.brand_primary
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemNotificationCenterBinding.inflate(LayoutInflater.from(parent.context), parent, false), onClick)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        holder.bind(getItem(position))

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<NotificationEntity>() {
            // Rows with the same id are treated as one row, so a changed entity is updated in
            // place instead of being removed and inserted.
            override fun areItemsTheSame(a: NotificationEntity, b: NotificationEntity) = a.id == b.id
            override fun areContentsTheSame(a: NotificationEntity, b: NotificationEntity) = a == b
        }
    }
}
