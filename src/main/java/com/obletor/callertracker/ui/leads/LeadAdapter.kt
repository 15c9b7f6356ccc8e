/*
 * Shows lead rows in a RecyclerView list through a ListAdapter whose DIFF callback decides which
 * rows change. The adapter hands its constructor values to each view holder when the holder is
 * created. On each bind, the holder fills in the title and meta lines, the campaign line, the
 * signal pill and the final-status chip. It also builds one spoken description for the row, adding
 * the campaign, the signal label and the final status when each is present. Row identity is the
 * lead id in all three places: stable ids, getItemId and DIFF.areItemsTheSame.
 */
package com.obletor.callertracker.ui.leads

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.obletor.callertracker.R
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.databinding.ItemLeadBinding
import com.obletor.callertracker.ui.signal.FinalStatus
import com.obletor.callertracker.ui.signal.LeadSignal
import com.obletor.callertracker.ui.signal.LeadSignalUi
import com.obletor.callertracker.ui.terminology.Words
import com.obletor.callertracker.util.PhoneDisplay

/**
 * Binds [LeadEntity] rows to the Leads list. Both the call button and a tap on the row
 * hand the lead to [onCall]; the button's enabled state follows [callsEnabled].
 */
class LeadAdapter(
    private val callsEnabled: Boolean,
    private val numberPolicy: String? = null,
    private val onCall: (LeadEntity) -> Unit
) : ListAdapter<LeadEntity, LeadAdapter.LeadViewHolder>(DIFF) {

    /**
     * Stable ids let RecyclerView keep a row's views tied to one lead across list updates.
     * getItemId supplies the lead id for this, so two rows sharing an id would confuse the list.
     */
    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long = getItem(position).id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeadViewHolder {
        val binding = ItemLeadBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // callsEnabled, numberPolicy and onCall are fixed for the adapter's lifetime and copied
        // into every holder. Changing any of them needs a new adapter.
        return LeadViewHolder(binding, callsEnabled, numberPolicy, onCall)
    }

    override fun onBindViewHolder(holder: LeadViewHolder, position: Int) =
        holder.bind(getItem(position))

    class LeadViewHolder(
        private val binding: ItemLeadBinding,
        private val callsEnabled: Boolean,
        private val numberPolicy: String?,
        private val onCall: (LeadEntity) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(lead: LeadEntity) {
            val ctx = binding.root.context
            // A blank or whitespace-only name counts as absent. For example, a name of "  "
            // becomes null, so the number becomes the title and the "No name" label goes beneath
            // it.
            val named = lead.name?.trim()?.takeIf { it.isNotEmpty() }
            val number = PhoneDisplay.forList(lead.phone, lead.phoneMasked, numberPolicy)
            // A nameless lead shows its number as the title with the "No name" label
            // beneath; a named lead keeps its name above the number.
            val title = named ?: number
            val meta = if (named != null) number else ctx.getString(R.string.label_no_name)
            binding.leadNameText.text = title
            binding.leadPhoneText.text = meta

            // Campaign line is hidden when absent.
            val campaign = lead.campaign?.trim()?.takeIf { it.isNotEmpty() }
            // The text is cleared as well as hidden, so a reused holder never keeps the previous
            // lead's campaign.
            binding.leadCampaignText.text = campaign ?: ""
            binding.leadCampaignText.visibility =
                if (campaign == null) View.GONE else View.VISIBLE

            // The call button's availability follows callsEnabled.
            binding.callButton.isEnabled = callsEnabled
            // The button's spoken label names the same subject as the title: the name, or the
            // number when there is no name.
            binding.callButton.contentDescription =
                ctx.getString(R.string.leads_cd_call, named ?: number)
            // Both listeners are set again on every bind, so a reused holder reports the lead it
            // now shows, not the one it was first bound to.
            binding.callButton.setOnClickListener { onCall(lead) }

            // A tap on the row also hands the lead to onCall.
            binding.leadRow.setOnClickListener { onCall(lead) }

            // The row's content description carries the full spoken cue.
            val subject = named ?: number
            // Both cue variants carry the subject and the meta line. A nameless lead is therefore
            // spoken as its number followed by the "No name" label, and the campaign variant adds
            // the campaign text after these.
            val baseCd = if (campaign != null) {
                Words.phrase(ctx, R.string.leads_cd_row_campaign,
                    R.string.t_leads_cd_row_campaign,
                    listOf(Words.cap("campaign")), subject, meta, campaign)
            } else {
                ctx.getString(R.string.leads_cd_row, subject, meta)
            }

            // Behavioural signal pill, hidden when the lead has no signal.
            val signal = LeadSignalUi.of(lead)
            // Visibility is set on every bind, so a reused pill is hidden when the new lead has no
            // signal. Colours are only repainted when the pill is shown.
            binding.signalPill.isVisible = signal != null
            if (signal != null) {
                bindSignal(signal)
            }
            val spokenBase = if (signal != null) {
                ctx.getString(R.string.leads_cd_row_signal, baseCd, LeadSignalUi.label(ctx, signal))
            } else {
                baseCd
            }
            // The chip is bound for every lead. When styleOf returns null, the description gets no
            // final-status sentence; otherwise that sentence is appended after a space and ends
            // with a period.
            FinalStatus.bind(binding.finalStatusChip, lead.finalStatus)
            val finalStyle = FinalStatus.styleOf(lead.finalStatus)
            binding.leadRow.contentDescription =
                if (finalStyle != null) {
                    "$spokenBase ${ctx.getString(R.string.final_status_cd, finalStyle.label)}."
                } else spokenBase
        }

        /** Paints the signal pill: filled signals use their container colours, the others
         *  a neutral surface with a tinted glyph. */
        private fun bindSignal(signal: LeadSignal) {
            val ctx = binding.root.context
            binding.signalText.text = LeadSignalUi.label(ctx, signal)
            binding.signalIcon.setImageResource(LeadSignalUi.icon(signal))

            // A filled pill uses the on-container colour for both text and glyph. Any other pill
            // takes its background and text colours from theme attributes, resolved against the
            // views, and only its glyph gets the signal's own tint.
            val (bg, fg, glyph) = if (LeadSignalUi.isFilled(signal)) {
                Triple(
                    ContextCompat.getColor(ctx, LeadSignalUi.container(signal)),
                    ContextCompat.getColor(ctx, LeadSignalUi.onContainer(signal)),
                    ContextCompat.getColor(ctx, LeadSignalUi.onContainer(signal)),
                )
            } else {
                Triple(
                    MaterialColors.getColor(binding.signalPill, com.google.android.material.R.attr.colorSurface),
                    MaterialColors.getColor(binding.signalText, com.google.android.material.R.attr.colorOnSurfaceVariant),
                    ContextCompat.getColor(ctx, LeadSignalUi.glyphTint(signal)),
                )
            }
            // All three tints are written on each call, which replaces the colours a reused holder
            // kept from an earlier signal.
            binding.signalPill.backgroundTintList = ColorStateList.valueOf(bg)
            binding.signalText.setTextColor(fg)
            binding.signalIcon.imageTintList = ColorStateList.valueOf(glyph)
        }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<LeadEntity>() {
            override fun areItemsTheSame(oldItem: LeadEntity, newItem: LeadEntity): Boolean =
                oldItem.id == newItem.id

            // Only the fields listed here are compared. A change confined to any other field
            // counts as no change, so the row is not rebound.
            override fun areContentsTheSame(oldItem: LeadEntity, newItem: LeadEntity): Boolean =
                oldItem.id == newItem.id &&
                    oldItem.name == newItem.name &&
                    oldItem.phone == newItem.phone &&
                    oldItem.phoneMasked == newItem.phoneMasked &&
                    oldItem.campaign == newItem.campaign &&
                    oldItem.slaBreached == newItem.slaBreached &&
                    oldItem.slaDueAt == newItem.slaDueAt &&
                    oldItem.heat == newItem.heat &&
                    oldItem.heatReason == newItem.heatReason &&
                    oldItem.finalStatus == newItem.finalStatus
        }
    }
}
