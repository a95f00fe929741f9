/*
 * Bottom sheet that trims the typed feedback and then takes one of two paths. If the content is
 * invalid, it marks the content field with an error and the sheet stays open. Otherwise it appends
 * a Feedback with the trimmed contact and the current time to a JSON list in MMKVStore, toasts and
 * dismisses. saved() and save() share one key, so every submit rebuilds the stored list from what
 * saved() returns.
 */
package com.lornera.petmemo.ui.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.R
import com.lornera.petmemo.util.MMKVStore

/**
 * 意见反馈：内容必填且不超过 [MAX_LENGTH] 字，联系方式选填；有效反馈保存在本机。
 */
class FeedbackDialog : BottomSheetDialogFragment() {

    /**
     * Gson writes these field names as the JSON keys, so renaming a field leaves older stored
     * entries unable to fill it.
     */
    data class Feedback(val content: String, val contact: String, val createdAt: Long)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_feedback, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val contentInput = view.findViewById<EditText>(R.id.et_feedback_content)
        val contactInput = view.findViewById<EditText>(R.id.et_feedback_contact)
        view.findViewById<View>(R.id.btn_submit_feedback).setOnClickListener {
            val content = contentInput.text.toString().trim()
            when {
                content.isEmpty() -> contentInput.error = getString(R.string.feedback_empty_error)
                // Length is measured after trimming, so leading and trailing spaces never count
                // toward the limit.
                content.length > MAX_LENGTH ->
                    contentInput.error = getString(R.string.feedback_too_long_error, MAX_LENGTH)
                else -> {
                    save(Feedback(content, contactInput.text.toString().trim(), System.currentTimeMillis()))
                    Toast.makeText(requireContext(), R.string.feedback_success, Toast.LENGTH_SHORT).show()
                    dismiss()
                }
            }
        }
    }

    companion object {
        const val MAX_LENGTH = 500
        private const val KEY_FEEDBACK = "feedback_list"
        private const val TAG = "feedback_sheet"
        private val gson = Gson()

        fun show(fm: FragmentManager) {
            FeedbackDialog().show(fm, TAG)
        }

        /** 已提交的反馈，旧的在前。 */
        fun saved(): List<Feedback> {
            val json = MMKVStore.getString(KEY_FEEDBACK)
            // A key that was never written reads back blank, so this returns an empty list without
            // parsing.
            if (json.isBlank()) return emptyList()
            // Unparseable JSON, or a null parse result, falls back to an empty list instead of
            // throwing.
            return runCatching<List<Feedback>> {
                gson.fromJson(json, object : TypeToken<List<Feedback>>() {}.type)
            }.getOrNull().orEmpty()
        }

        private fun save(item: Feedback) {
            // Whole-list rewrite: each submit re-reads the list, appends at the end so the order
            // stays oldest first, and stores the new JSON.
            MMKVStore.putString(KEY_FEEDBACK, gson.toJson(saved() + item))
        }
    }
}
