/*
 * Builds and shows dialogs on a shared shell layout with a title, a content frame, and cancel and
 * OK buttons. The window background is cleared to transparent so only the shell's own drawing
 * shows. showForm hosts a caller-built view and closes only when onPositive returns true.
 * showMessageForm wraps plain text and always closes after either button runs its callback. Each
 * call inflates a new shell and shows its dialog at once.
 */
package com.lornera.petmemo.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.StringRes

import com.lornera.petmemo.R

object FyDialog {

    /**
     * Resolves the title resource and delegates to the CharSequence overload.
     */
    fun showForm(
        context: Context,
        @StringRes titleRes: Int,
        content: View,
        @StringRes positiveRes: Int = R.string.common_confirm,
        onPositive: () -> Boolean,
    ) = showForm(context, context.getString(titleRes), content, positiveRes, onPositive)

    fun showForm(
        context: Context,
        title: CharSequence,
        content: View,
        @StringRes positiveRes: Int = R.string.common_confirm,
        onPositive: () -> Boolean,
    ) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_fy_form_shell, null, false)
        view.findViewById<TextView>(R.id.tv_form_title).text = title
        // The content view must have no parent yet, since addView throws for a view already
        // attached elsewhere.
        view.findViewById<FrameLayout>(R.id.form_content).addView(content)
        val dialog = Dialog(context, R.style.Theme_Petmemo).apply {
            setContentView(view)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        view.findViewById<View>(R.id.btn_form_cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<TextView>(R.id.btn_form_ok).apply {
            setText(positiveRes)
            setOnClickListener {
                // Returning false keeps the dialog open, e.g. so onPositive can show a validation
                // error and wait for corrected input.
                if (onPositive()) dialog.dismiss()
            }
        }
        dialog.show()
    }

    fun showMessageForm(
        context: Context,
        @StringRes titleRes: Int,
        message: CharSequence,
        @StringRes positiveRes: Int,
        @StringRes negativeRes: Int,
        onPositive: () -> Unit,
        onNegative: (() -> Unit)? = null,
    ) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_fy_form_shell, null, false)
        view.findViewById<TextView>(R.id.tv_form_title).setText(titleRes)
        val messageView = TextView(context).apply {
            text = message
            setTextColor(context.getColor(R.color.fy_ink_soft))
            textSize = 14f
        }
        view.findViewById<FrameLayout>(R.id.form_content).addView(messageView)
        val dialog = Dialog(context, R.style.Theme_Petmemo).apply {
            setContentView(view)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        view.findViewById<TextView>(R.id.btn_form_cancel).apply {
            setText(negativeRes)
            setOnClickListener {
                // onNegative is optional and runs before the dismiss; the positive handler below
                // returns nothing, so it always closes.
                onNegative?.invoke()
                dialog.dismiss()
            }
        }
        view.findViewById<TextView>(R.id.btn_form_ok).apply {
            setText(positiveRes)
            setOnClickListener {
                onPositive()
                dialog.dismiss()
            }
        }
        dialog.show()
    }
}
