/*
 * Lists family members as avatar items in a RecyclerView. submit replaces the members, the
 * selected id and the per-member status map together, while setSelected moves only the highlight;
 * both redraw every row. Each bound row shows the name, relation and a tinted avatar. The selected
 * member also gets a ring and a larger scale, and each row has a status dot colored by that
 * member's status.
 */
package com.lornera.petmemo.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lornera.petmemo.R
import com.lornera.petmemo.data.FamilyMember
import com.lornera.petmemo.util.FamilyStore

class FyMemberAdapter(
    private val onPick: (FamilyMember) -> Unit,
) : RecyclerView.Adapter<FyMemberAdapter.Holder>() {

    private var members: List<FamilyMember> = emptyList()
    private var selectedId: String? = null
    private var statusMap: Map<String, String> = emptyMap()

    fun submit(list: List<FamilyMember>, currentId: String?, statuses: Map<String, String>) {
        members = list
        selectedId = currentId
        statusMap = statuses
        // A full refresh is used because a selection change touches at least two rows, the old one
        // and the new one.
        notifyDataSetChanged()
    }

    fun setSelected(id: String) {
        selectedId = id
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_member_avatar, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(members[position])

    override fun getItemCount() = members.size

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(m: FamilyMember) {
            itemView.findViewById<TextView>(R.id.tv_member_name).text = m.name
            itemView.findViewById<TextView>(R.id.tv_member_role).text = m.relation
            // mutate keeps the tint on this row's drawable rather than on state shared with other
            // rows inflated from the same resource.
            itemView.findViewById<View>(R.id.iv_avatar).background.mutate().setTint(
                ContextCompat.getColor(itemView.context, FamilyStore.colorResForToken(m.avatarColor)),
            )
            itemView.findViewById<View>(R.id.view_selected_ring).visibility =
                if (m.id == selectedId) View.VISIBLE else View.GONE
            // The else branch resets scale because holders are recycled; otherwise a row enlarged
            // for the old selection would stay at 1.08 when rebound.
            if (m.id == selectedId) {
                itemView.scaleX = 1.08f
                itemView.scaleY = 1.08f
            } else {
                itemView.scaleX = 1f
                itemView.scaleY = 1f
            }
            val dot = itemView.findViewById<View>(R.id.view_status_dot)
            // Members missing from statusMap count as NONE. Any status other than DONE or
            // PENDING gets the soft ink color.
            val status = statusMap[m.id] ?: FamilyStore.STATUS_NONE
            val colorRes = when (status) {
                FamilyStore.STATUS_DONE -> R.color.fy_accent_mint
                FamilyStore.STATUS_PENDING -> R.color.fy_accent_sun
                else -> R.color.fy_ink_soft
            }
            dot.background.mutate().setTint(ContextCompat.getColor(itemView.context, colorRes))
            // The click only reports the member; the highlight moves when the caller passes the id
            // back through setSelected or submit.
            itemView.setOnClickListener { onPick(m) }
        }
    }
}
