/*
 * Builds a form dialog that either creates a pet or edits an existing one, depending on whether
 * editPet is null. The date picker callback and onPositive both capture the local
 * selectedHomeDate, so the last date picked is the one that gets saved. When adding a pet, the
 * date row is hidden and the home date stays at the default from DiaryPetStore.startOfDay of the
 * current time. On confirm, the trimmed name is checked first. A new pet is then stored and made
 * current, or the edited copy is written back, and onChanged runs only after either of these
 * saves.
 */
package com.lornera.petmemo.ui.diary

import android.app.DatePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.lornera.petmemo.R
import com.lornera.petmemo.data.DiaryPet
import com.lornera.petmemo.ui.widget.FyDialog
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.PetContext

import java.util.Calendar

object AddPetDialog {

    fun show(host: Fragment, editPet: DiaryPet? = null, onChanged: (() -> Unit)? = null) {
        val ctx = host.requireContext()
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_add_pet, null, false)
        val nameInput = view.findViewById<EditText>(R.id.et_pet_name)
        val speciesInput = view.findViewById<EditText>(R.id.et_pet_species)
        val datePick = view.findViewById<TextView>(R.id.tv_pet_home_date_pick)
        // When editing, the pet's stored homeDate is used and the current time is ignored.
        var selectedHomeDate = editPet?.homeDate ?: DiaryPetStore.startOfDay(System.currentTimeMillis())

        editPet?.let {
            nameInput.setText(it.name)
            speciesInput.setText(it.species)
        }

        if (editPet != null) {
            datePick.visibility = View.VISIBLE
            refreshHomeLabel(datePick, ctx, selectedHomeDate)
            datePick.setOnClickListener {
                // A fresh Calendar is used for each click, so the picker opens on whatever date
                // was last selected.
                val c = Calendar.getInstance()
                c.timeInMillis = selectedHomeDate
                DatePickerDialog(
                    ctx,
                    { _, year, month, dayOfMonth ->
                        c.set(year, month, dayOfMonth, 0, 0, 0)
                        // set(year, month, day, h, m, s) leaves the millisecond field unchanged,
                        // so it is cleared separately.
                        c.set(Calendar.MILLISECOND, 0)
                        selectedHomeDate = DiaryPetStore.startOfDay(c.timeInMillis)
                        refreshHomeLabel(datePick, ctx, selectedHomeDate)
                    },
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH)
                ).show()
            }
        } else {
            datePick.visibility = View.GONE
        }

        FyDialog.showForm(
            context = ctx,
            titleRes = if (editPet == null) R.string.diary_add_pet_title else R.string.diary_edit_pet_title,
            content = view,
            onPositive = {
                val name = nameInput.text?.toString().orEmpty().trim()
                if (name.isEmpty()) {
                    // A name that is empty or only whitespace stops the save, and onPositive
                    // returns false.
                    Toast.makeText(ctx, R.string.diary_pet_name_empty, Toast.LENGTH_SHORT).show()
                    return@showForm false
                }
                val species = speciesInput.text?.toString().orEmpty().trim()
                if (editPet == null) {
                    // Only a newly added pet becomes the current pet; editing leaves
                    // PetContext.currentPetId as it is.
                    val pet = DiaryPetStore.addPet(name, species, selectedHomeDate)
                    PetContext.currentPetId = pet.id
                } else {
                    // copy keeps the id and all other fields of the original pet and replaces only
                    // name, species and home date.
                    DiaryPetStore.updatePet(editPet.copy(name = name, species = species, homeDate = selectedHomeDate))
                }
                onChanged?.invoke()
                true
            }
        )
    }

    /**
     * Calendar.MONTH is zero-based, so it is shifted by one for the label.
     */
    private fun refreshHomeLabel(view: TextView, ctx: Context, homeDate: Long) {
        val c = Calendar.getInstance().apply { timeInMillis = homeDate }
        view.text = ctx.getString(
            R.string.diary_home_date_picked,
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH) + 1,
            c.get(Calendar.DAY_OF_MONTH)
        )
    }

}
