package com.lornera.petmemo.ui.widget

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.lornera.petmemo.R

/**
 * Title, message and button text are carried in the arguments bundle. onConfirm is a plain field
 * that show() assigns; without it the dialog closes itself.
 */
class FyConfirmDialog : DialogFragment() {

    var onConfirm: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onConfirm is not saved with the fragment. A dialog the system recreates has none, so it
        // closes instead of offering an OK that would do nothing.
        if (onConfirm == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_fy_confirm, null, false)
        val title = arguments?.getString(ARG_TITLE).orEmpty()
        val message = arguments?.getString(ARG_MESSAGE).orEmpty()
        val confirm = arguments?.getString(ARG_CONFIRM).orEmpty()

        view.findViewById<TextView>(R.id.tv_confirm_title).text = title
        view.findViewById<TextView>(R.id.tv_confirm_message).text = message
        // A missing or blank confirm text falls back to the default OK string.
        view.findViewById<TextView>(R.id.btn_confirm_ok).text =
            confirm.ifBlank { getString(R.string.fy_confirm_ok) }

        view.findViewById<View>(R.id.btn_confirm_cancel).setOnClickListener { dismiss() }
        // The callback runs before the dialog is dismissed.
        view.findViewById<View>(R.id.btn_confirm_ok).setOnClickListener {
            onConfirm?.invoke()
            dismiss()
        }

        val dialog = Dialog(ctx, R.style.Theme_Petmemo)
        dialog.setContentView(view)
        // The window background is transparent so that the layout's own background is what shows.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_CONFIRM = "confirm"

        /**
         * confirmText may be null. It is stored as null, read back as empty, and then replaced by
         * the default label.
         */
        fun show(
            fm: FragmentManager,
            title: String,
            message: String,
            confirmText: String? = null,
            onConfirm: () -> Unit,
        ) {
            FyConfirmDialog().apply {
                this.onConfirm = onConfirm
                arguments = bundleOf(
                    ARG_TITLE to title,
                    ARG_MESSAGE to message,
                    ARG_CONFIRM to confirmText,
                )
            }.show(fm, "fy_confirm")
        }
    }
}
