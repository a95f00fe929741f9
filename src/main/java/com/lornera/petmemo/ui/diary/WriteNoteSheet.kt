/*
 * Shows a bottom sheet for writing a new diary note or editing an existing one. The note id, pet
 * id and optional draft text and scene arrive as fragment arguments from show. onViewCreated loads
 * the starting values from the stored note or the drafts into three fields: mood, scene and event
 * day. It then builds the date label and the chip rows from those fields. Chip clicks and the date
 * picker update the fields, and Save writes them through DiaryPetStore. After a successful save it
 * shows a toast, calls onChanged and closes.
 */
package com.lornera.petmemo.ui.diary

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lornera.petmemo.R
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.PetContext
import java.util.Calendar

/** 写小记 / 编辑小记 · BottomSheet。 */
class WriteNoteSheet : BottomSheetDialogFragment() {

    var onChanged: (() -> Unit)? = null
    /**
     * Defaults for a new note, replaced by an edited note's values or a draft scene before the
     * chips are built.
     */
    private var selectedMood = "平静"
    private var selectedScene = "其他"
    /**
     * Fixed when the fragment is created: the start of that day, as returned by
     * DiaryPetStore.startOfDay.
     */
    private var pickedEventDay = DiaryPetStore.startOfDay(System.currentTimeMillis())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_write_note, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // show always puts a pet id, so PetContext is used only when that argument is absent; with
        // neither, the sheet closes.
        val petId = arguments?.getString(ARG_PET_ID) ?: PetContext.currentPetId ?: run {
            dismiss()
            return
        }
        val noteId = arguments?.getString(ARG_NOTE_ID)
        // Null when no id was given or no stored note matches, and then Save creates a new note
        // instead of updating.
        val editingNote = noteId?.let { id -> DiaryPetStore.getNotes().firstOrNull { it.id == id } }

        val contentInput = view.findViewById<EditText>(R.id.et_note_content)
        val moodRow = view.findViewById<LinearLayout>(R.id.ll_mood_chips)
        val sceneRow = view.findViewById<LinearLayout>(R.id.ll_scene_chips)
        val btnSave = view.findViewById<View>(R.id.btn_save_note)
        val titleView = view.findViewById<TextView>(R.id.tv_sheet_title)
        val datePickerBtn = view.findViewById<TextView>(R.id.tv_note_pick_date)

        titleView.setText(
            if (editingNote != null) R.string.diary_edit_note_title else R.string.diary_write_note_title
        )

        if (editingNote != null) {
            contentInput.setText(editingNote.content)
            selectedMood = editingNote.mood
            selectedScene = editingNote.effectiveScene()
            pickedEventDay = editingNote.effectiveEventDay()
        } else {
            // Drafts apply only to new notes, and blank drafts are ignored.
            arguments?.getString(ARG_DRAFT_CONTENT)?.takeIf { it.isNotBlank() }?.let {
                contentInput.setText(it)
            }
            arguments?.getString(ARG_DRAFT_SCENE)?.takeIf { it.isNotBlank() }?.let {
                selectedScene = it
            }
        }
        // Runs after the fields are loaded, so the label shows the edited note's day rather than
        // today.
        updateDateLabel(datePickerBtn)
        datePickerBtn.setOnClickListener { showDatePicker(datePickerBtn) }

        // Built after selectedMood and selectedScene are final, so the right chip starts
        // highlighted.
        setupChipRow(moodRow, DiaryPetStore.MOODS, selectedMood) { selectedMood = it }
        setupChipRow(sceneRow, DiaryPetStore.SCENES, selectedScene) { selectedScene = it }

        btnSave.setOnClickListener {
            // Text is trimmed, so input of only spaces counts as empty and keeps the sheet open
            // with a field error.
            val content = contentInput.text?.toString().orEmpty().trim()
            if (content.isEmpty()) {
                contentInput.error = getString(R.string.diary_note_empty_error)
                return@setOnClickListener
            }
            // updateNote reports failure as false; addNote returns nothing and is treated as
            // success.
            val ok = if (editingNote != null) {
                DiaryPetStore.updateNote(editingNote.id, content, selectedMood, selectedScene, pickedEventDay)
            } else {
                DiaryPetStore.addNote(petId, content, selectedMood, selectedScene, pickedEventDay)
                true
            }
            // On a failed update the sheet stays open, with no toast or callback.
            if (!ok) return@setOnClickListener
            Toast.makeText(requireContext(), R.string.diary_note_saved, Toast.LENGTH_SHORT).show()
            onChanged?.invoke()
            dismiss()
        }
    }

    private fun setupChipRow(
        row: LinearLayout,
        options: List<String>,
        selected: String,
        onPick: (String) -> Unit
    ) {
        // Clears the row so a repeat call does not add a second set of chips.
        row.removeAllViews()
        options.forEach { label ->
            val chip = layoutInflater.inflate(R.layout.item_category_chip, row, false) as TextView
            chip.text = label
            // Matching is by exact label; a value not in options highlights no chip but is still
            // saved.
            chip.isSelected = label == selected
            chip.setOnClickListener {
                onPick(label)
                // Moves the highlight by comparing each child's text with the clicked label; every
                // child must be a TextView.
                for (i in 0 until row.childCount) {
                    val v = row.getChildAt(i) as TextView
                    v.isSelected = v.text == label
                }
            }
            row.addView(chip)
        }
    }

    private fun showDatePicker(dateLabel: TextView) {
        val cal = Calendar.getInstance().apply { timeInMillis = pickedEventDay }
        DatePickerDialog(
            requireContext(),
            { _, y, m, d ->
                cal.set(y, m, d, 0, 0, 0)
                // set(y, m, d, 0, 0, 0) leaves milliseconds as they were, so they are cleared
                // before normalising to the start of the day.
                cal.set(Calendar.MILLISECOND, 0)
                pickedEventDay = DiaryPetStore.startOfDay(cal.timeInMillis)
                updateDateLabel(dateLabel)
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH),
        ).show()
    }

    /**
     * Calendar.MONTH counts from zero, so March is 2 and is shown as 3.
     */
    private fun updateDateLabel(label: TextView) {
        val cal = Calendar.getInstance().apply { timeInMillis = pickedEventDay }
        label.text = getString(
            R.string.diary_event_day_picked,
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
        )
    }

    companion object {
        private const val TAG = "WriteNoteSheet"
        private const val ARG_PET_ID = "pet_id"
        private const val ARG_NOTE_ID = "note_id"
        private const val ARG_DRAFT_CONTENT = "draft_content"
        private const val ARG_DRAFT_SCENE = "draft_scene"

        /**
         * A null noteId opens the sheet for a new note; draft values prefill only that case.
         */
        fun show(
            fm: FragmentManager,
            petId: String,
            noteId: String? = null,
            draftContent: String? = null,
            draftScene: String? = null,
            onChanged: (() -> Unit)? = null,
        ) {
            // Only one sheet with this tag at a time; later calls are dropped.
            if (fm.findFragmentByTag(TAG) != null) return
            WriteNoteSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_PET_ID, petId)
                    // Null values are left out, so onViewCreated reads the missing keys as null.
                    if (noteId != null) putString(ARG_NOTE_ID, noteId)
                    if (draftContent != null) putString(ARG_DRAFT_CONTENT, draftContent)
                    if (draftScene != null) putString(ARG_DRAFT_SCENE, draftScene)
                }
                this.onChanged = onChanged
            }.show(fm, TAG)
        }
    }
}
