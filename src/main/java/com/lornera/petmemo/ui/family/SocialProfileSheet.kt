/*
 * Shows a pet's relation graph, personality tag chips and an add-companion button, all backed by
 * FamilyStore social profiles. The pet id travels in the fragment arguments, and the sheet closes
 * at once if no pet matches it. Each change is written with upsertSocial and the graph is then
 * rebound from a fresh store read, so the graph follows the store rather than local state.
 */
package com.lornera.petmemo.ui.family

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lornera.petmemo.R
import com.lornera.petmemo.data.SocialProfile
import com.lornera.petmemo.ui.widget.FyRelationGraphView
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.FamilyStore
import java.util.UUID

/** 社交档案底表 · 关系图 + 性格标签 */
class SocialProfileSheet : BottomSheetDialogFragment() {

    companion object {
        private const val ARG_PET_ID = "pet_id"

        fun show(fm: FragmentManager, petId: String) {
            val sheet = SocialProfileSheet()
            sheet.arguments = Bundle().apply { putString(ARG_PET_ID, petId) }
            sheet.show(fm, "social_profile")
        }
    }

    /**
     * Empty until onViewCreated reads it from the arguments; the click handlers capture it.
     */
    private var petId: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sheet_social_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        petId = arguments?.getString(ARG_PET_ID).orEmpty()
        val pet = DiaryPetStore.getPet(petId) ?: run { dismiss(); return }
        val profiles = FamilyStore.socialProfiles(petId)

        val graph = view.findViewById<FyRelationGraphView>(R.id.graph)
        graph.bind(pet, profiles)

        val tagsContainer = view.findViewById<LinearLayout>(R.id.ll_personality_tags)
        tagsContainer.removeAllViews()
        val commonTags = listOf("黏人", "独立", "活泼", "高冷", "护食", "亲人", "怕生", "话痨")
        // Tags are read from and written to the first profile of this pet, whatever relation it
        // records; with no profiles every chip starts unselected.
        var existingProfile = profiles.firstOrNull()
        val selected = existingProfile?.personalityTags?.toMutableSet() ?: mutableSetOf()

        commonTags.forEach { tag ->
            val chip = layoutInflater.inflate(R.layout.item_category_chip, tagsContainer, false) as TextView
            chip.text = tag
            chip.isSelected = selected.contains(tag)
            chip.setOnClickListener {
                if (selected.contains(tag)) selected.remove(tag) else selected.add(tag)
                chip.isSelected = selected.contains(tag)
                // With no stored profile, the first tap builds a companion-less placeholder that
                // is only stored once the copy below is upserted.
                val profile = existingProfile ?: SocialProfile(
                    id = UUID.randomUUID().toString(),
                    petId = petId,
                    companionPetId = null,
                    companionName = "",
                    relationType = "玩伴",
                    metAt = System.currentTimeMillis(),
                    metPlace = "",
                    personalityTags = emptyList(),
                )
                // The whole current selection replaces the stored tags on every tap. The saved profile
                // is kept, so the next tap updates it instead of adding another profile.
                val saved = profile.copy(personalityTags = selected.toList())
                existingProfile = saved
                FamilyStore.upsertSocial(saved)
                graph.bind(pet, FamilyStore.socialProfiles(petId))
            }
            tagsContainer.addView(chip)
        }

        view.findViewById<View>(R.id.btn_add_companion).setOnClickListener {
            // The companion is always the first other pet in store order; if this pet is the only
            // one, the tap does nothing.
            val others = DiaryPetStore.getPets().filter { it.id != petId }
            if (others.isEmpty()) return@setOnClickListener
            val target = others.first()
            // Each tap makes a profile with a fresh random id, so it never shares an id with an
            // earlier profile, even for the same companion.
            FamilyStore.upsertSocial(
                SocialProfile(
                    id = UUID.randomUUID().toString(),
                    petId = petId,
                    companionPetId = target.id,
                    companionName = target.name,
                    relationType = "玩伴",
                    metAt = System.currentTimeMillis(),
                    metPlace = "家里",
                    personalityTags = emptyList(),
                )
            )
            // existingProfile is left unchanged here, so later tag taps keep editing the profile
            // they started with rather than this new one.
            graph.bind(pet, FamilyStore.socialProfiles(petId))
        }
    }
}
