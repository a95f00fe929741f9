/*
 * Collects one weight reading for a pet and stores it through DiaryPetStore.addWeight. The pet id
 * reaches the sheet through the fragment arguments that show sets. pickedDay starts at today's
 * start of day, the date dialog replaces it, and both the date label and the save button read it.
 * After a save that returns a result, the sheet shows a toast, calls onChanged and closes.
 */
package com.lornera.petmemo.ui.diary

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lornera.petmemo.R
import com.lornera.petmemo.util.DiaryPetStore
import java.util.Calendar

/**
 * Weight entry Bottom Sheet. Records a weight (kg) for the pet on a
 * picked date (default today).
 */
class WriteWeightSheet : BottomSheetDialogFragment() {

    /** Invoked after a weight is saved. */
    var onChanged: (() -> Unit)? = null

    /** Picked day, snapped to local start-of-day; defaults to today. */
    private var pickedDay: Long = DiaryPetStore.startOfDay(System.currentTimeMillis())

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_write_weight, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val petId = arguments?.getString(ARG_PET_ID)
        // If the sheet was created without show, there is no pet id, so it closes before wiring
        // any views.
        if (petId == null) { dismiss(); return }

        val tvDate = view.findViewById<TextView>(R.id.tv_weight_pick_date)
        val etKg = view.findViewById<EditText>(R.id.et_weight_kg)

        updateDateLabel(tvDate)
        tvDate.setOnClickListener {
            // The picker opens on the day already picked, not always on today.
            val cal = Calendar.getInstance().apply { timeInMillis = pickedDay }
            DatePickerDialog(
                requireContext(),
                { _, y, m, d ->
                    val chosen = Calendar.getInstance().apply {
                        set(y, m, d, 0, 0, 0); set(Calendar.MILLISECOND, 0)
                    }
                    // The picker's month is 0-based and goes straight into Calendar.set at local
                    // midnight. It is passed through startOfDay again so the stored value matches
                    // the default's form.
                    pickedDay = DiaryPetStore.startOfDay(chosen.timeInMillis)
                    updateDateLabel(tvDate)
                },
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        view.findViewById<View>(R.id.btn_save_weight).setOnClickListener {
            // The input is trimmed before parsing, so " 4.5 " becomes 4.5f. Empty text or "abc"
            // gives null.
            val kg = etKg.text?.toString()?.trim()?.toFloatOrNull()
            // A null, zero or negative value puts an error on the field and leaves the sheet open.
            if (kg == null || kg <= 0f) { etKg.error = getString(R.string.pet_weight_invalid); return@setOnClickListener }
            val saved = DiaryPetStore.addWeight(petId, kg, recordedAt = pickedDay)
            // A toast, the callback and dismissal happen only when addWeight returns non-null.
            // Otherwise the sheet stays open with no message.
            if (saved != null) {
                Toast.makeText(requireContext(), R.string.pet_weight_saved, Toast.LENGTH_SHORT).show()
                onChanged?.invoke()
                dismiss()
            }
        }
    }

    private fun updateDateLabel(tv: TextView) {
        val cal = Calendar.getInstance().apply { timeInMillis = pickedDay }
        // Calendar months are 0-based, so 1 is added. A picked day in March has MONTH 2 and is
        // shown as 3.
        tv.text = getString(
            R.string.diary_event_day_picked,
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)
        )
    }

    companion object {
        private const val TAG = "WriteWeightSheet"
        private const val ARG_PET_ID = "pet_id"

        fun show(fragmentManager: FragmentManager, petId: String, onChanged: (() -> Unit)? = null) {
            // If a sheet with this tag is already attached, the call does nothing, so repeated
            // taps cannot stack two sheets.
            if (fragmentManager.findFragmentByTag(TAG) != null) return
            WriteWeightSheet().also {
                it.arguments = Bundle().apply { putString(ARG_PET_ID, petId) }
                it.onChanged = onChanged
            }.show(fragmentManager, TAG)
        }
    }
}
