/*
 * Renders pets as chips and highlights the one whose id matches selectedId, not by position.
 * submit replaces both the list and the selection, then redraws. Tapping a chip stores its id,
 * redraws every chip so the old highlight clears, and then passes the pet to the callback.
 */
package com.lornera.petmemo.ui.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.DiaryPet

class PetChipAdapter(
    private val onPetSelected: (DiaryPet) -> Unit
) : RecyclerView.Adapter<PetChipAdapter.Holder>() {

    private val items = mutableListOf<DiaryPet>()
    /**
     * A null value, or an id that no pet in the list has, leaves every chip unselected.
     */
    private var selectedId: String? = null

    fun submit(pets: List<DiaryPet>, selectedId: String?) {
        items.clear()
        items.addAll(pets)
        this.selectedId = selectedId
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pet_chip, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val label: TextView = itemView.findViewById(R.id.tv_pet_chip)

        fun bind(pet: DiaryPet) {
            label.text = pet.name
            // Compares ids, so if several pets share the selected id, all of them appear selected.
            label.isSelected = pet.id == selectedId
            itemView.setOnClickListener {
                selectedId = pet.id
                // A full refresh is needed because the previously selected chip sits at an unknown
                // position; it runs before the callback is invoked.
                notifyDataSetChanged()
                onPetSelected(pet)
            }
        }
    }
}
