/*
 * Shows a lead's name and phone with WhatsApp and SMS buttons, a message box and a row of template
 * chips. The lead id, optional headline and brochure flag come from arguments that show() sets.
 * While the view is started, one coroutine keeps the lead row and the button state current. A
 * second coroutine follows the lead's campaign id and rebuilds the template chips. Checking a chip
 * renders its body into the message box. A send that reports Sent is logged with the checked
 * template, then the sheet closes.
 */
package com.obletor.callertracker.quickactions

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.chip.Chip
import com.obletor.callertracker.R
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.local.NoteTemplateEntity
import com.obletor.callertracker.databinding.SheetQuickActionsBinding
import com.obletor.callertracker.ui.brochures.Brochures
import com.obletor.callertracker.ui.terminology.Words
import com.obletor.callertracker.util.PhoneDisplay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Bottom sheet with one-tap WhatsApp / SMS actions for a lead.
 *
 * Both actions hand a pre-filled message to the messaging app. Each successful
 * hand-off is logged and the sheet closes.
 */
class QuickActionsSheet : BottomSheetDialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; every callback reads it through a null
     * check, so emissions or clicks after view teardown do nothing.
     */
    private var binding: SheetQuickActionsBinding? = null
    /**
     * Latest row from the lead collector; null before the first emission, and the send methods and
     * refreshAvailability treat null as nothing to act on.
     */
    private var lead: LeadEntity? = null
    /**
     * Template behind the checked chip; its id and label are logged with a send, and bindTemplates
     * carries it across chip rebuilds.
     */
    private var selectedTemplate: NoteTemplateEntity? = null
    /**
     * Set while bindTemplates clears and re-adds chips, so the checked-state listener ignores
     * those changes instead of clearing the selection or overwriting the typed message.
     */
    private var rebuildingChips = false

    /**
     * Falls back to 0 when arguments are missing; show() always stores a value.
     */
    private val leadId: Long
        get() = arguments?.getLong(ARG_LEAD_ID) ?: 0L

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The sheet shows a phone number; keep the recents thumbnail blank.
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = SheetQuickActionsBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        val db = AppDatabase.get(requireContext().applicationContext)

        b.textNoTemplates.text = Words.phrase(
            requireContext(),
            R.string.quick_actions_no_templates,
            R.string.t_quick_actions_no_templates,
            "campaign",
        )

        // show() never stores a blank headline, and this check skips one anyway; a present
        // headline switches to the after-call title and reveals the headline view.
        arguments
            ?.getString(ARG_HEADLINE)
            ?.takeIf { it.isNotBlank() }
            ?.let {
                b.textTitle.text = getString(R.string.quick_actions_after_call_title)
                b.textHeadline.text = it
                b.textHeadline.visibility = View.VISIBLE
            }
        // Runs after the headline branch, so the brochure title wins when both arguments are
        // given.
        if (arguments?.getBoolean(ARG_BROCHURES_ONLY) == true) {
            b.textTitle.text = getString(R.string.brochure_share_title)
        }

        b.buttonWhatsapp.setOnClickListener { sendWhatsApp() }
        b.buttonSms.setOnClickListener { sendSms() }

        b.chipsTemplates.setOnCheckedStateChangeListener { group, checkedIds ->
            if (rebuildingChips) return@setOnCheckedStateChangeListener
            // At most one id is expected in single selection; an empty list (chip unchecked)
            // leaves selectedTemplate null and the message text unchanged.
            val chip = checkedIds.firstOrNull()?.let { group.findViewById<Chip>(it) }
            selectedTemplate = chip?.tag as? NoteTemplateEntity
            selectedTemplate?.let { template ->
                b.inputMessage.setText(QuickActions.render(template.body, lead, TokenStore.get(requireContext()).name))
                // Moves the cursor to the end of the rendered text so the user can keep typing.
                b.inputMessage.setSelection(b.inputMessage.text?.length ?: 0)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Both collectors are cancelled when the view drops below STARTED and relaunched on
            // the next start, which resubscribes to the database flows.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // The field is assigned before bindLead so that refreshAvailability, called
                    // from bindLead, sees the new row.
                    db.leadDao().observeLead(leadId).collect { lead = it; bindLead(it) }
                }
                launch {
                    // Templates for the lead's campaign, re-keyed when the
                    // campaign changes.
                    db.leadDao().observeLead(leadId)
                        .map { it?.campaignId }
                        .distinctUntilChanged()
                        .flatMapLatest { db.noteTemplateDao().observeFor(null, it) }
                        .collect { templates ->
                            val sorted = templates.partition { Brochures.isBrochure(it) }.let { p ->
                                val brochuresFirst = arguments?.getBoolean(ARG_BROCHURES_ONLY) == true
                                val brochures = p.first
                                // Example: brochures [B1] and others [N1, N2] give [B1] in
                                // brochure-only mode and [B1, N1, N2] otherwise; brochure-only
                                // mode with no brochures falls back to the full list.
                                if (brochuresFirst && brochures.isNotEmpty()) brochures else brochures + p.second
                            }
                            bindTemplates(sorted)
                        }
                }
            }
        }
    }

    // Re-check install + lead state when the sheet resumes.
    override fun onResume() {
        super.onResume()
        refreshAvailability()
    }

    override fun onDestroyView() {
        // Cleared before super so later flow callbacks hit the null guard instead of a detached
        // view.
        binding = null
        super.onDestroyView()
    }

    private fun bindLead(row: LeadEntity?) {
        val b = binding ?: return
        if (row == null) {
            // The lead no longer exists; close the sheet.
            toast(
                Words.phrase(
                    requireContext(),
                    R.string.quick_actions_lead_gone,
                    R.string.t_quick_actions_lead_gone,
                    "lead",
                ),
            )
            // Allowing state loss keeps the dismiss from throwing if the fragment manager has
            // already saved state.
            dismissAllowingStateLoss()
            return
        }
        // Blank or null names show the no-name label.
        b.textLeadName.text = row.name?.takeIf { it.isNotBlank() } ?: getString(R.string.label_no_name)
        b.textLeadPhone.text = PhoneDisplay.forList(row.phone, row.phoneMasked, TokenStore.get(requireContext()).numberPolicy)
        refreshAvailability()
    }

    private fun bindTemplates(rows: List<NoteTemplateEntity>) {
        val b = binding ?: return
        // The id is captured before the chips are removed, because removal can clear the checked
        // state.
        val keep = selectedTemplate?.id
        rebuildingChips = true
        try {
            b.chipsTemplates.removeAllViews()
            for (template in rows) {
                val chip = layoutInflater.inflate(R.layout.item_template_chip, b.chipsTemplates, false) as Chip
                // Chips in a singleSelection ChipGroup must have unique IDs.
                chip.id = View.generateViewId()
                chip.text = template.label
                chip.contentDescription = getString(R.string.cd_quick_actions_template, template.label)
                chip.tag = template
                b.chipsTemplates.addView(chip)
                // Example: with template 7 selected, a new list that contains id 7 rechecks its
                // chip and swaps in the fresh row, so an edited label is logged.
                if (keep != null && template.id == keep) {
                    chip.isChecked = true
                    selectedTemplate = template
                }
            }
        } finally {
            rebuildingChips = false
        }
        // If the kept id is gone from the new list, the selection is dropped; the message text is
        // left as typed.
        if (keep != null && rows.none { it.id == keep }) selectedTemplate = null

        // An empty list hides the chips and their label and shows the no-templates text instead.
        val empty = rows.isEmpty()
        b.chipsTemplates.visibility = if (empty) View.GONE else View.VISIBLE
        b.labelTemplates.visibility = if (empty) View.GONE else View.VISIBLE
        b.textNoTemplates.visibility = if (empty) View.VISIBLE else View.GONE
    }

    private fun refreshAvailability() {
        val b = binding ?: return
        val ctx = context ?: return
        val row = lead
        // Without a lead, both buttons stay disabled and no reason is shown.
        if (row == null) {
            b.buttonWhatsapp.isEnabled = false
            b.buttonSms.isEnabled = false
            b.textWhatsappUnavailable.visibility = View.GONE
            return
        }

        // A number counts only if msisdn yields non-empty digits.
        val hasNumber = QuickActions.msisdn(row.phone).isNotEmpty()
        val hasWhatsApp = QuickActions.isWhatsAppInstalled(ctx)
        val hasSms = QuickActions.canSendSms(ctx)

        b.buttonWhatsapp.isEnabled = hasNumber && hasWhatsApp
        b.buttonSms.isEnabled = hasNumber && hasSms

        // A missing number is reported before any app problem. Example: WhatsApp installed but SMS
        // unavailable enables only WhatsApp and shows the SMS-missing text. This one view carries
        // every reason, SMS included.
        val reason = when {
            !hasNumber -> Words.phrase(
                ctx,
                R.string.quick_actions_no_number,
                R.string.t_quick_actions_no_number,
                "lead",
            )
            !hasWhatsApp && !hasSms -> getString(R.string.quick_actions_nothing_installed)
            !hasWhatsApp -> getString(R.string.quick_actions_whatsapp_missing)
            !hasSms -> getString(R.string.quick_actions_sms_missing)
            else -> null
        }
        b.textWhatsappUnavailable.text = reason.orEmpty()
        b.textWhatsappUnavailable.visibility = if (reason == null) View.GONE else View.VISIBLE
    }

    /**
     * Trimmed text from the message box; an empty string when the view is gone.
     */
    private fun message(): String = binding?.inputMessage?.text?.toString()?.trim().orEmpty()

    private fun sendWhatsApp() {
        val ctx = context ?: return
        val row = lead ?: return
        val text = message()
        val intent = QuickActions.whatsappIntent(ctx, row.phone, text)
        // A null intent means WhatsApp can't take the message, so the buttons are re-evaluated
        // before the toast.
        if (intent == null) {
            refreshAvailability()
            toast(getString(R.string.quick_actions_whatsapp_missing))
            return
        }
        val launch = QuickActions.start(ctx, intent)
        // Only a Sent result logs and closes the sheet; any other result shows a toast and keeps
        // the sheet open for a retry.
        if (launch is QuickActions.Launch.Sent) {
            logAndDismiss(QuickActions.Channel.WHATSAPP, row, text)
        } else {
            toast(getString(R.string.quick_actions_whatsapp_failed))
        }
    }

    private fun sendSms() {
        val ctx = context ?: return
        val row = lead ?: return
        val text = message()
        // Unlike WhatsApp there is no null-intent check here; every non-Sent result shows the
        // SMS-missing message.
        val launch = QuickActions.start(ctx, QuickActions.smsIntent(row.phone, text))
        if (launch is QuickActions.Launch.Sent) {
            logAndDismiss(QuickActions.Channel.SMS, row, text)
        } else {
            toast(getString(R.string.quick_actions_sms_missing))
        }
    }

    private fun logAndDismiss(channel: QuickActions.Channel, row: LeadEntity, text: String) {
        // The template id and label come from the chip still checked, even if the message was
        // edited after picking it; both are null when no chip is checked.
        QuickActions.logAsync(
            requireContext(),
            channel,
            row.id,
            row.phone,
            text,
            selectedTemplate?.id,
            selectedTemplate?.label,
        )
        // The sheet closes right after logAsync is called, without waiting on its result.
        dismissAllowingStateLoss()
    }

    private fun toast(message: String) {
        // No context after detach means the toast is skipped.
        val ctx = context ?: return
        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * One tag serves both isShowing and the duplicate check in show(), so only one sheet
         * exists per fragment manager.
         */
        private const val TAG_SHEET = "quick_actions_sheet"
        private const val ARG_LEAD_ID = "lead_id"
        private const val ARG_HEADLINE = "headline"
        private const val ARG_BROCHURES_ONLY = "brochures_only"

        /** `true` while a sheet is attached to [fragmentManager]. */
        @JvmStatic
        fun isShowing(fragmentManager: FragmentManager): Boolean =
            fragmentManager.findFragmentByTag(TAG_SHEET) != null

        /**
         * Shows the sheet for [leadId] with an optional [headline].
         *
         * Skips silently if the manager's state is saved or a sheet is
         * already shown.
         */
        @JvmStatic
        @JvmOverloads
        fun show(
            fragmentManager: FragmentManager,
            leadId: Long,
            headline: String? = null,
            brochuresOnly: Boolean = false,
        ) {
            // Showing after state is saved would throw, so the request is dropped.
            if (fragmentManager.isStateSaved) return
            if (fragmentManager.findFragmentByTag(TAG_SHEET) != null) return
            QuickActionsSheet().apply {
                arguments = Bundle(3).apply {
                    putLong(ARG_LEAD_ID, leadId)
                    // A blank headline is left out of the bundle, so onViewCreated sees no
                    // headline at all.
                    if (!headline.isNullOrBlank()) putString(ARG_HEADLINE, headline)
                    putBoolean(ARG_BROCHURES_ONLY, brochuresOnly)
                }
            }.show(fragmentManager, TAG_SHEET)
        }
    }
}
