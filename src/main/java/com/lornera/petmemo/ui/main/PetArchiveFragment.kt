/*
 * Shows the profile sheet for the pet that PetContext reports as current: its name, species, home
 * date, recent notes, weight records and breed choices. When there is no current pet, it shows an
 * empty-state panel with setup steps instead. The views are looked up in onViewCreated, and
 * refresh repopulates them from DiaryPetStore and BreedCatalog. refresh runs on every onResume and
 * again in the callback of each dialog or sheet that can change data, so the screen reloads after
 * any edit, add or delete.
 */
package com.lornera.petmemo.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.DiaryPet
import com.lornera.petmemo.ui.common.DiaryNoteAdapter
import com.lornera.petmemo.ui.common.PetWeightAdapter
import com.lornera.petmemo.ui.diary.AddPetDialog
import com.lornera.petmemo.ui.diary.NoteActionSheet
import com.lornera.petmemo.ui.diary.WriteWeightSheet
import com.lornera.petmemo.ui.family.SocialProfileSheet
import com.lornera.petmemo.ui.widget.FyConfirmDialog
import com.lornera.petmemo.ui.widget.RuiheEmptyUi
import com.lornera.petmemo.ui.widget.TabDecor
import com.lornera.petmemo.util.BreedCatalog
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.PetContext
import com.lornera.petmemo.util.PrefabCatalog
import java.util.Calendar
import java.util.Locale

class PetArchiveFragment : Fragment() {

    /**
     * These lateinit views are assigned only in onViewCreated, and refresh reads them. Calling
     * refresh before the view exists throws UninitializedPropertyAccessException.
     */
    private lateinit var emptyView: View
    private lateinit var sheetContent: View
    private lateinit var profileView: View
    private lateinit var nameView: TextView
    private lateinit var speciesView: TextView
    private lateinit var homeDateView: TextView
    private lateinit var weightsEmpty: TextView
    private lateinit var breedSelected: TextView
    private lateinit var breedChips: LinearLayout
    private lateinit var breedDetail: TextView
    private lateinit var recentAdapter: DiaryNoteAdapter
    private lateinit var weightAdapter: PetWeightAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_pet_archive, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecor.bind(
            view,
            R.drawable.fy_img_bg_diary,
            R.drawable.fy_img_tab_promo_pet,
            R.string.tab_promo_pet_title,
            R.string.tab_promo_pet_subtitle,
        )
        // The view lookups must all finish before onResume triggers the first refresh.
        emptyView = view.findViewById(R.id.ll_pet_sheet_empty)
        sheetContent = view.findViewById(R.id.ll_pet_sheet_content)
        profileView = view.findViewById(R.id.ll_pet_profile)
        nameView = view.findViewById(R.id.tv_pet_name)
        speciesView = view.findViewById(R.id.tv_pet_species)
        homeDateView = view.findViewById(R.id.tv_pet_home_date)
        weightsEmpty = view.findViewById(R.id.tv_weights_empty)
        breedSelected = view.findViewById(R.id.tv_breed_selected)
        breedChips = view.findViewById(R.id.ll_breed_chips)
        breedDetail = view.findViewById(R.id.tv_breed_detail)

        val recent = view.findViewById<RecyclerView>(R.id.rv_recent_notes)
        // Tapping a note opens its action sheet, and the completion callback reloads the whole
        // sheet so edits or deletions show up.
        recentAdapter = DiaryNoteAdapter { note ->
            NoteActionSheet.show(parentFragmentManager, note) { refresh() }
        }
        recent.layoutManager = LinearLayoutManager(requireContext())
        recent.adapter = recentAdapter

        val weights = view.findViewById<RecyclerView>(R.id.rv_pet_weights)
        // Only the record id reaches the delete confirmation. The adapter's list is replaced on
        // the next refresh rather than edited in place.
        weightAdapter = PetWeightAdapter { record ->
            confirmDeleteWeight(record.id)
        }
        weights.layoutManager = LinearLayoutManager(requireContext())
        weights.adapter = weightAdapter

        view.findViewById<View>(R.id.btn_edit_pet).setOnClickListener {
            // Edit uses the full pet object so the dialog can be prefilled. A tap does nothing
            // when no pet is current.
            PetContext.currentPet()?.let { pet ->
                AddPetDialog.show(this, pet) { refresh() }
            }
        }
        view.findViewById<View>(R.id.btn_add_pet_sheet).setOnClickListener {
            AddPetDialog.show(this) { refresh() }
        }
        val emptyHero = view.findViewById<View>(R.id.include_pet_sheet_empty_hero)
        RuiheEmptyUi.bindHero(
            emptyHero,
            R.string.ruihe_pet_sheet_empty_title,
            R.string.ruihe_pet_sheet_empty_sub,
        )
        val emptySteps = view.findViewById<LinearLayout>(R.id.ll_pet_sheet_empty_steps)
        RuiheEmptyUi.fillSteps(
            emptySteps,
            layoutInflater,
            listOf(
                R.string.ruihe_step_add_pet to R.string.ruihe_pet_step_profile_desc,
                R.string.ruihe_step_breed to R.string.ruihe_pet_step_breed_desc,
                R.string.ruihe_step_weight to R.string.ruihe_pet_step_weight_desc,
            ),
        )
        view.findViewById<View>(R.id.btn_add_weight).setOnClickListener {
            // Only the current pet id is needed for a weight entry. A null id makes the tap do
            // nothing.
            PetContext.currentPetId?.let { petId ->
                WriteWeightSheet.show(parentFragmentManager, petId) { refresh() }
            }
        }
        view.findViewById<View>(R.id.btn_delete_pet).setOnClickListener {
            PetContext.currentPet()?.let { pet ->
                confirmDeletePet(pet.id, pet.name)
            }
        }
        // The safe call skips wiring when the inflated layout has no view with this id.
        view.findViewById<View>(R.id.btn_social_profile)?.setOnClickListener {
            PetContext.currentPetId?.let { petId ->
                SocialProfileSheet.show(parentFragmentManager, petId)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * The empty and content panels are switched as a pair, so exactly one of them is visible after
     * each call.
     */
    fun refresh() {
        val pet = PetContext.currentPet()
        if (pet == null) {
            emptyView.visibility = View.VISIBLE
            sheetContent.visibility = View.GONE
            // Returning early leaves the lists and breed chips holding whatever the previous pet
            // showed. Only their hidden container changes.
            return
        }
        emptyView.visibility = View.GONE
        sheetContent.visibility = View.VISIBLE
        nameView.text = pet.name
        speciesView.text = getString(R.string.pet_sheet_species_fmt, pet.species)
        homeDateView.text = getString(R.string.pet_sheet_home_fmt, formatDate(pet.homeDate))

        // Passes 5 as the limit for how many of the pet's most recent notes to request.
        recentAdapter.submit(DiaryPetStore.getRecentNotesForPet(pet.id, 5))
        val weights = DiaryPetStore.getWeightsForPet(pet.id)
        weightAdapter.submit(weights)
        // The placeholder text is shown only when the pet has zero weight records.
        weightsEmpty.visibility = if (weights.isEmpty()) View.VISIBLE else View.GONE

        renderBreeds(pet)
    }

    /**
     * Renders the breed section from the pet's species and stored breedId. The tapped breed goes
     * through showBreedCard before anything is saved.
     */
    private fun renderBreeds(pet: DiaryPet) {
        // Old chips are cleared first because refresh runs often. Without this, each call would
        // append a duplicate set of chips.
        breedChips.removeAllViews()
        val breeds = BreedCatalog.breedsFor(pet.species)
        val current = BreedCatalog.get(pet.breedId)
        // A breedId that BreedCatalog.get cannot resolve is treated like no breed: the "none"
        // label is shown and the detail text is hidden.
        breedSelected.text = current?.let {
            getString(R.string.breed_selected_fmt, it.name)
        } ?: getString(R.string.breed_selected_none)
        if (current != null) {
            breedDetail.visibility = View.VISIBLE
            breedDetail.text = getString(
                R.string.breed_detail_fmt,
                current.bodySize,
                current.coat,
                current.tips.joinToString("\n") { "· $it" },
            )
        } else {
            breedDetail.visibility = View.GONE
        }

        for (breed in breeds) {
            val chip = layoutInflater.inflate(R.layout.item_category_chip, breedChips, false) as TextView
            chip.text = breed.name
            // A chip is highlighted only when its id equals the pet's stored breedId, so at most
            // the matching chips are marked.
            chip.isSelected = breed.id == pet.breedId
            // The pet id is captured when the chips are drawn, so the card acts on that pet rather
            // than re-reading PetContext.
            chip.setOnClickListener { showBreedCard(pet.id, breed) }
            breedChips.addView(chip)
        }
    }

    /**
     * Builds a plain-text summary of the breed (body size and coat on one line, one line per tip,
     * then a blank line and the estimate disclaimer) and asks for confirmation before saving.
     */
    private fun showBreedCard(petId: String, breed: BreedCatalog.Breed) {
        val body = buildString {
            append("体型：").append(breed.bodySize)
            append(" · 毛长：").append(breed.coat).append('\n')
            breed.tips.forEach { append("· ").append(it).append('\n') }
            append('\n').append(PrefabCatalog.ESTIMATE_DISCLAIMER)
        }
        FyConfirmDialog.show(
            parentFragmentManager,
            getString(R.string.breed_pick_title, breed.name),
            body,
            getString(R.string.breed_use_this),
        ) {
            // Saving the breed and then calling refresh redraws the chips, so the new selection
            // becomes the highlighted one.
            DiaryPetStore.setBreed(petId, breed.id)
            refresh()
        }
    }

    /**
     * Deletes one weight record by id, but only after the user confirms. refresh then rebuilds the
     * list and the empty placeholder.
     */
    private fun confirmDeleteWeight(weightId: String) {
        FyConfirmDialog.show(
            parentFragmentManager,
            getString(R.string.pet_weight_delete_title),
            getString(R.string.pet_weight_delete_message),
            getString(R.string.diary_delete_note_confirm),
        ) {
            DiaryPetStore.deleteWeight(weightId)
            refresh()
        }
    }

    /**
     * The pet's name is passed into the message so the dialog names which pet will be removed.
     * After deletion, refresh shows whichever pet PetContext then reports, or the empty panel.
     */
    private fun confirmDeletePet(petId: String, name: String) {
        FyConfirmDialog.show(
            parentFragmentManager,
            getString(R.string.pet_delete_title),
            getString(R.string.pet_delete_message, name),
            getString(R.string.pet_delete_confirm),
        ) {
            DiaryPetStore.deletePet(petId)
            refresh()
        }
    }

    /**
     * Formats epoch milliseconds in the device's default time zone as year, month and day,
     * followed by their CJK unit characters.
     */
    private fun formatDate(millis: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        return String.format(
            Locale.getDefault(),
            "%d年%d月%d日",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
        )
    }
}
