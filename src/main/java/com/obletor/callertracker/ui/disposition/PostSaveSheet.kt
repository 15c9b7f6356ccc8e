package com.obletor.callertracker.ui.disposition

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.obletor.callertracker.R
import com.obletor.callertracker.data.terminology.Terminology
import com.obletor.callertracker.databinding.SheetPostSaveBinding

/**
 * Bottom sheet shown after a save. It shows a title, an optional detail line, an optional
 * "quick actions" button and a "done" button. The way it was closed is reported to the
 * parent fragment manager as a fragment result under [REQUEST_KEY] / [KEY_RESULT].
 */
class PostSaveSheet : BottomSheetDialogFragment() {

    private var binding: SheetPostSaveBinding? = null
    /**
     * Set on the first send so a later onDismiss cannot overwrite a button's result with
     * RESULT_DONE.
     */
    private var resultSent = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val b = SheetPostSaveBinding.inflate(inflater, container, false)
        binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        val args = requireArguments()

        // Falls back to the terminology title only when the argument is absent; show() always
        // supplies one.
        b.textTitle.text = args.getString(ARG_TITLE) ?: Terminology.title(requireContext(), "save", R.string.disp_saved)

        val detail = args.getString(ARG_DETAIL)
        b.textDetail.text = detail
        // A null detail just sets empty text; a blank detail hides the line entirely.
        b.textDetail.isVisible = !detail.isNullOrBlank()

        // A missing flag shows the button.
        b.buttonQuickActions.isVisible = args.getBoolean(ARG_CAN_MESSAGE, true)
        b.buttonQuickActions.setOnClickListener { finishWith(RESULT_QUICK_ACTIONS) }
        b.buttonDone.setOnClickListener { finishWith(RESULT_DONE) }
    }

    /**
     * Any way this sheet closes that didn't go through [finishWith] (swipe-down, scrim tap)
     * is treated as a plain dismiss and reports [RESULT_DONE]. Only the first result is sent.
     */
    override fun onDismiss(dialog: DialogInterface) {
        // After finishWith this is a no-op, because resultSent is already set.
        sendResult(RESULT_DONE)
        super.onDismiss(dialog)
    }

    override fun onDestroyView() {
        // Drops the view binding with the view; onViewCreated returns early if it is null.
        binding = null
        super.onDestroyView()
    }

    private fun finishWith(result: String) {
        // Must run before dismissing, since the dismissal fires onDismiss, which would otherwise
        // report RESULT_DONE first.
        sendResult(result)
        dismissAllowingStateLoss()
    }

    private fun sendResult(result: String) {
        if (resultSent) return
        resultSent = true
        // Failures are swallowed, e.g. when the fragment is no longer attached to a manager.
        runCatching {
            parentFragmentManager.setFragmentResult(REQUEST_KEY, bundleOf(KEY_RESULT to result))
        }
    }

    companion object {
        const val TAG_SHEET = "post_save_sheet"

        // Results reported by the buttons; a plain dismiss always means RESULT_DONE (see onDismiss).
        const val RESULT_QUICK_ACTIONS = "quick_actions"
        const val RESULT_DONE = "done"

        const val REQUEST_KEY = "post_save_result"
        const val KEY_RESULT = "result"

        private const val ARG_TITLE = "title"
        private const val ARG_DETAIL = "detail"
        private const val ARG_CAN_MESSAGE = "can_message"

        fun show(
            fragmentManager: FragmentManager,
            title: CharSequence,
            detail: CharSequence?,
            canMessage: Boolean
        ) {
            // Nothing is shown once state is saved or while a sheet is already present.
            if (fragmentManager.isStateSaved) return
            // Stops a second sheet from stacking; isShowing uses the same tag check.
            if (fragmentManager.findFragmentByTag(TAG_SHEET) != null) return

            PostSaveSheet().apply {
                arguments = bundleOf(
                    ARG_TITLE to title.toString(),
                    ARG_DETAIL to detail?.toString(),
                    ARG_CAN_MESSAGE to canMessage
                )
                // Lets swipe-down and scrim taps close the sheet, and onDismiss reports those as
                // RESULT_DONE.
                isCancelable = true
            }.show(fragmentManager, TAG_SHEET)
        }

        fun isShowing(fragmentManager: FragmentManager): Boolean =
            fragmentManager.findFragmentByTag(TAG_SHEET) != null
    }
}
