/*
 * Shows a bottom sheet of actions for one diary note, identified by the note id passed in its
 * arguments. On view creation it looks the note up again in DiaryPetStore and closes at once if
 * the note is gone. Edit hands off to WriteNoteSheet, and delete runs only after a confirmation
 * dialog. The caller's onChanged callback is passed along to the edit sheet, or invoked after a
 * delete.
 */
package com.lornera.petmemo.ui.diary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lornera.petmemo.R
import com.lornera.petmemo.data.DiaryNote
import com.lornera.petmemo.ui.widget.FyConfirmDialog
import com.lornera.petmemo.util.DiaryPetStore

/** 小记操作：编辑 / 删除。 */
class NoteActionSheet : BottomSheetDialogFragment() {

    /**
     * Set only by show, not stored in arguments, so a sheet the fragment manager recreates has it
     * null.
     */
    var onChanged: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_note_actions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val noteId = arguments?.getString(ARG_NOTE_ID)
        // A missing id or a note deleted since show leaves note null.
        val note = noteId?.let { id -> DiaryPetStore.getNotes().firstOrNull { it.id == id } }
        if (note == null) {
            dismiss()
            return
        }
        view.findViewById<View>(R.id.btn_edit_note).setOnClickListener {
            // Closes this sheet before opening the editor and passes onChanged on, so the caller
            // is told when the edit is saved.
            dismiss()
            WriteNoteSheet.show(parentFragmentManager, note.petId, note.id, onChanged = onChanged)
        }
        view.findViewById<View>(R.id.btn_delete_note).setOnClickListener {
            FyConfirmDialog.show(
                parentFragmentManager,
                getString(R.string.diary_delete_note_title),
                getString(R.string.diary_delete_note_message),
                getString(R.string.diary_delete_note_confirm),
            ) {
                // Runs only on confirm; the store delete comes before the callback so the caller
                // reloads data that no longer has the note.
                DiaryPetStore.deleteNote(note.id)
                onChanged?.invoke()
                dismiss()
            }
        }
    }

    companion object {
        private const val TAG = "NoteActionSheet"
        private const val ARG_NOTE_ID = "note_id"

        fun show(fm: FragmentManager, note: DiaryNote, onChanged: (() -> Unit)? = null) {
            // A second call while a sheet with this tag exists is ignored, and its onChanged is
            // dropped.
            if (fm.findFragmentByTag(TAG) != null) return
            NoteActionSheet().apply {
                arguments = Bundle().apply { putString(ARG_NOTE_ID, note.id) }
                this.onChanged = onChanged
            }.show(fm, TAG)
        }
    }
}
