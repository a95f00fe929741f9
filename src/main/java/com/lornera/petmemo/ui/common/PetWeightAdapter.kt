/*
 * Shows pet weight records in a RecyclerView, one row per record with its date, weight in
 * kilograms, the change relative to the following record, and a delete button. The caller passes
 * the full list to submit, which copies it and works out every delta at once, so binding only
 * looks up two lists by position. A delete tap is only reported through onDelete; the adapter
 * never removes the row itself, so the caller must submit the new list.
 */
package com.lornera.petmemo.ui.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lornera.petmemo.R
import com.lornera.petmemo.data.PetWeightRecord
import com.lornera.petmemo.util.DiaryPetStore

import java.util.Calendar
import java.util.Locale

class PetWeightAdapter(
    private val onDelete: (PetWeightRecord) -> Unit
) : RecyclerView.Adapter<PetWeightAdapter.Holder>() {

    private val items = mutableListOf<PetWeightRecord>()
    /** 与 items 对齐：该条减去列表中的下一条，最后一条为 null */
    private val deltas = mutableListOf<Float?>()

    /**
     * The order of the caller's list decides what "next" means: weights [5.2, 5.0] give deltas
     * [0.2, null]. An empty list leaves both lists empty.
     */
    fun submit(weights: List<PetWeightRecord>) {
        items.clear()
        items.addAll(weights)
        deltas.clear()
        for (i in weights.indices) {
            val older = weights.getOrNull(i + 1)
            deltas.add(older?.let { weights[i].kg - it.kg })
        }
        // Every delta may change when the list changes, so all rows are rebound rather than
        // diffed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_pet_weight, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Both lists have the same size because submit fills them from the same input in one loop.
        holder.bind(items[position], deltas[position])
    }

    override fun getItemCount(): Int = items.size

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val dateView: TextView = itemView.findViewById(R.id.tv_weight_date)
        private val kgView: TextView = itemView.findViewById(R.id.tv_weight_kg)
        private val deltaView: TextView = itemView.findViewById(R.id.tv_weight_delta)
        private val deleteBtn: TextView = itemView.findViewById(R.id.btn_delete_weight)

        fun bind(record: PetWeightRecord, delta: Float?) {
            dateView.text = formatDate(record.recordedAt)
            kgView.text = itemView.context.getString(R.string.pet_weight_kg_fmt, record.kg)
            deltaView.text = when {
                delta == null -> itemView.context.getString(R.string.pet_weight_delta_first)
                else -> {
                    // Negative values already carry "-" from the formatting below, so only zero
                    // and positive values get a sign. For example, 0 shows as "+0.0" and -0.04
                    // shows as "-0.0".
                    val sign = if (delta >= 0f) "+" else ""
                    itemView.context.getString(
                        R.string.pet_weight_delta_fmt,
                        sign,
                        String.format(Locale.getDefault(), "%.1f", delta)
                    )
                }
            }
            // The listener is set again on every bind, so a recycled holder reports the record it
            // now shows and not an earlier one.
            deleteBtn.setOnClickListener { onDelete(record) }
        }

        private fun formatDate(millis: Long): String {
            val c = Calendar.getInstance()
            c.timeInMillis = DiaryPetStore.startOfDay(millis)
            // Calendar.MONTH is zero-based, hence the +1. The millis are first passed through
            // DiaryPetStore.startOfDay.
            return String.format(
                Locale.getDefault(),
                "%d年%d月%d日",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH)
            )
        }
    }
}
