/*
 * A bottom sheet that adds a new family member or edits or deletes an existing one. show() creates
 * the sheet, keeps the change callback in a field and puts the member's id into the arguments.
 * onViewCreated looks that id up in FamilyStore.members() to choose between edit and add mode, and
 * fills the form when editing. Save checks the name, then adds or updates the member. Save and
 * delete both write to FamilyStore first, then fire onChanged, then dismiss.
 */
package com.lornera.petmemo.ui.family

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lornera.petmemo.R
import com.lornera.petmemo.data.FamilyMember
import com.lornera.petmemo.ui.widget.FyConfirmDialog
import com.lornera.petmemo.util.FamilyStore
import java.util.UUID

class InviteMemberSheet : BottomSheetDialogFragment() {
    /**
     * Called after a successful save or delete so the caller can reload its own data; it is never
     * called on cancel.
     */
    var onChanged: (() -> Unit)? = null
    /**
     * Null means add mode; otherwise it holds the member found from the id in the arguments.
     */
    private var editing: FamilyMember? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.sheet_invite_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val memberId = arguments?.getString(ARG_MEMBER_ID)
        // If the id is missing or no longer matches a member, editing stays null and the sheet
        // works as an add form.
        editing = memberId?.let { id -> FamilyStore.members().find { it.id == id } }

        val etName = view.findViewById<EditText>(R.id.et_member_name)
        val spRelation = view.findViewById<Spinner>(R.id.sp_relation)
        val spPermission = view.findViewById<Spinner>(R.id.sp_permission)

        spRelation.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item,
            listOf("主人", "家人", "保姆"))
        spPermission.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item,
            listOf("EDIT", "READONLY"))

        editing?.let { m ->
            etName.setText(m.name)
            // getPosition maps the stored value back to its index in the label list above, so the
            // spinner shows the member's current choice.
            spRelation.setSelection((spRelation.adapter as ArrayAdapter<String>).getPosition(m.relation))
            spPermission.setSelection((spPermission.adapter as ArrayAdapter<String>).getPosition(m.permission))
        }

        view.findViewById<View>(R.id.btn_save_member).setOnClickListener {
            // The name is trimmed, so a name of only spaces counts as empty and is rejected with
            // an error on the field.
            val name = etName.text?.toString()?.trim().orEmpty()
            if (name.isEmpty()) {
                etName.error = getString(R.string.diary_pet_name_empty)
                return@setOnClickListener
            }
            // The casts hold because both adapters hold Strings; the stored values are these
            // spinner labels.
            val relation = spRelation.selectedItem as String
            val permission = spPermission.selectedItem as String
            val existing = editing
            if (existing == null) {
                // A new member gets a random UUID id, a colour from FamilyStore.nextAvatarColor()
                // and an empty list for the last field.
                FamilyStore.addMember(
                    FamilyMember(
                        id = UUID.randomUUID().toString(),
                        name = name,
                        relation = relation,
                        avatarColor = FamilyStore.nextAvatarColor(),
                        permission = permission,
                        emptyList(),
                    ),
                )
            } else {
                // copy keeps the id, avatar colour and every other field, and replaces only the
                // three fields on the form.
                FamilyStore.updateMember(existing.copy(name = name, relation = relation, permission = permission))
            }
            onChanged?.invoke()
            dismiss()
        }

        val del = view.findViewById<View>(R.id.btn_delete_member)
        // The delete button is wired only in edit mode and is hidden when adding.
        if (editing != null) {
            del.setOnClickListener {
                // Reads editing again when tapped and returns if it is null.
                val m = editing ?: return@setOnClickListener
                FyConfirmDialog.show(
                    parentFragmentManager,
                    "删除成员",
                    "确定删除 ${m.name}？",
                ) {
                    // Runs inside the callback given to FyConfirmDialog, so the deletion waits on
                    // that dialog.
                    FamilyStore.deleteMember(m.id)
                    onChanged?.invoke()
                    dismiss()
                }
            }
        } else {
            del.visibility = View.GONE
        }
    }

    companion object {
        private const val ARG_MEMBER_ID = "member_id"
        /**
         * Passing no member leaves the arguments unset, which opens the sheet in add mode.
         */
        fun show(fm: FragmentManager, member: FamilyMember? = null, onChanged: (() -> Unit)? = null) {
            InviteMemberSheet().apply {
                this.onChanged = onChanged
                member?.let {
                    arguments = Bundle().apply { putString(ARG_MEMBER_ID, it.id) }
                }
            }.show(fm, "invite_member")
        }
    }
}
