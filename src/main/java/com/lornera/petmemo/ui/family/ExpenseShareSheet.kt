/*
 * Builds one ExpenseShare from a typed amount and purpose and passes it to FamilyStore.addShare.
 * The member ids, each with a weight of 1.0, are read once when the view is created. They feed
 * both the focus-driven split preview and the saved share. After saving, the sheet calls onChanged
 * and closes.
 */
package com.lornera.petmemo.ui.family

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lornera.petmemo.R
import com.lornera.petmemo.data.ExpenseShare
import com.lornera.petmemo.util.FamilyStore
import java.util.UUID

/**
 * 分账弹窗. Amount + purpose editors; the share is split among all family members
 * with equal weights. Preview shows "N 人分摊：¥X1 · ¥X2 ..." and the share is
 * saved to [FamilyStore].
 */
class ExpenseShareSheet : BottomSheetDialogFragment() {

    var onChanged: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_expense_share, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val amountEdit = view.findViewById<EditText>(R.id.et_amount)
        val purposeEdit = view.findViewById<EditText>(R.id.et_purpose)
        val preview = view.findViewById<TextView>(R.id.tv_split_preview)

        val allMemberIds: List<String> = FamilyStore.members().map { it.id }
        // Each member id maps to 1.0f, so the preview and the saved share use equal weights for
        // the members present when the sheet opened.
        val defaultWeights = allMemberIds.associateWith { 1.0f }

        // Preview refreshes when the amount field gains or loses focus
        amountEdit.setOnFocusChangeListener { _, _ -> updatePreview(amountEdit, allMemberIds, defaultWeights, preview) }

        view.findViewById<View>(R.id.btn_save_share).setOnClickListener {
            // The text is not trimmed. Any text that does not parse as a Double makes the tap do
            // nothing, with no error shown.
            val amount = amountEdit.text?.toString()?.toDoubleOrNull() ?: return@setOnClickListener
            // A blank or missing purpose is saved as "其他".
            val purpose = purposeEdit.text?.toString().orEmpty().ifBlank { "其他" }
            FamilyStore.addShare(
                ExpenseShare(
                    id = UUID.randomUUID().toString(),
                    amount = amount,
                    purpose = purpose,
                    memberIds = allMemberIds,
                    weights = defaultWeights,
                    settled = false,
                    date = System.currentTimeMillis()
                )
            )
            onChanged?.invoke()
            dismiss()
        }
    }

    private fun updatePreview(
        amountEdit: EditText, ids: List<String>, weights: Map<String, Float>, preview: TextView
    ) {
        // Empty or unparsable text previews as an amount of 0.0, so the label still renders.
        val amount = amountEdit.text?.toString()?.toDoubleOrNull() ?: 0.0
        val splits = FamilyStore.splitPreview(amount, ids, weights)
        // Values are joined in the map's iteration order. If splitPreview returned 12.5 and 7.5,
        // the label would read "2 人分摊：¥12.50 · ¥7.50".
        val segment = splits.entries.joinToString(" · ") { (_, v) -> "¥%.2f".format(v) }
        // The head count comes from ids.size, not from the number of entries in splits.
        preview.text = "${ids.size} 人分摊：${segment}"
    }

    companion object {
        fun show(fm: FragmentManager, onChanged: (() -> Unit)? = null) {
            ExpenseShareSheet().apply { this.onChanged = onChanged }
                .show(fm, "expense_share_sheet")
        }
    }
}
