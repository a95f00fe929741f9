/*
 * Opened through the companion's show, which puts the pet id and the normalized day into the
 * arguments bundle. onViewCreated then reads them back, sets a month/day title, loads the notes
 * from DiaryPetStore.notesByEventDay and shows either the list or the empty view. Tapping a note
 * closes this sheet and hands the note to NoteActionSheet. onChanged is passed along, so the
 * original caller is told about changes made there.
 */
package com.lornera.petmemo.ui.diary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.common.DiaryNoteAdapter
import com.lornera.petmemo.util.DiaryPetStore

import java.util.Calendar

/**
 * 以底部弹窗展示某只宠物某一天的所有日记，点击条目打开 NoteActionSheet。
 * 缺少参数时直接关闭。
 */
class DayNotesSheet : BottomSheetDialogFragment() {

    /**
     * This is a plain field set by show. It is not stored in the arguments bundle.
     */
    var onChanged: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.sheet_day_notes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val petId = arguments?.getString(ARG_PET_ID) ?: run {
            dismiss()
            return
        }
        // Bundle.getLong returns 0 for a missing key, so this fallback runs only when arguments
        // itself is null.
        val dayMillis = arguments?.getLong(ARG_DAY) ?: run {
            dismiss()
            return
        }

        // The title is built from the default-time-zone month and day of the stored day start; the
        // month gets +1 because Calendar.MONTH is zero-based.
        val calendar = Calendar.getInstance().apply { timeInMillis = dayMillis }
        view.findViewById<TextView>(R.id.tv_day_notes_title).text =
            getString(
                R.string.diary_day_notes_title,
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
            )

        val events = DiaryPetStore.notesByEventDay(petId, dayMillis)
        val list = view.findViewById<RecyclerView>(R.id.rv_day_notes)
        val empty = view.findViewById<View>(R.id.ll_day_notes_empty)

        // The sheet dismisses itself before opening NoteActionSheet on parentFragmentManager, the
        // manager it was shown in. The caller's onChanged is wrapped so it fires after a note
        // action.
        val adapter = DiaryNoteAdapter { note ->
            dismiss()
            NoteActionSheet.show(parentFragmentManager, note) { onChanged?.invoke() }
        }
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        adapter.submit(events)
        // The empty view and the list always have opposite visibility, so exactly one of them is
        // shown.
        empty.visibility = if (events.isEmpty()) View.VISIBLE else View.GONE
        list.visibility = if (events.isEmpty()) View.GONE else View.VISIBLE
    }

    companion object {
        private const val TAG = "DayNotesSheet"
        private const val ARG_PET_ID = "pet_id"
        private const val ARG_DAY = "day_millis"

        fun show(fragmentManager: FragmentManager, petId: String, dayMillis: Long, onChanged: (() -> Unit)? = null) {
            // If a sheet with this tag already exists, the call does nothing. Repeated taps do not
            // stack sheets, and the new onChanged is dropped.
            if (fragmentManager.findFragmentByTag(TAG) != null) return
            DayNotesSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_PET_ID, petId)
                    // The day is normalized through DiaryPetStore.startOfDay before it is stored,
                    // so both the title and the note lookup use that value.
                    putLong(ARG_DAY, DiaryPetStore.startOfDay(dayMillis))
                }
                this.onChanged = onChanged
            }.show(fragmentManager, TAG)
        }
    }
}
