/*
 * Lists the current month's expense shares from FamilyStore under a header with the month total
 * and the average per member. refresh reloads both the header and the adapter's list. It runs when
 * the view is created, after the add sheet reports a save, and after a row's settle button is
 * tapped. The adapter and holder are inner classes so that rows can call refresh and use the
 * fragment's layoutInflater.
 */
package com.lornera.petmemo.ui.family

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.ExpenseShare
import com.lornera.petmemo.util.FamilyStore

/**
 * 分账 tab: [totalView] 本月 summary + [list] of split shares + [R.id.btn_add_share]
 * which opens [ExpenseShareSheet]. Each share row: title / 每人金额 / settle button.
 */
class ExpenseShareFragment : Fragment() {

    private lateinit var totalView: TextView
    private lateinit var list: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_expense_share, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        totalView = view.findViewById(R.id.tv_total)
        list = view.findViewById(R.id.rv_shares)

        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = ShareAdapter()

        view.findViewById<View>(R.id.btn_add_share).setOnClickListener {
            ExpenseShareSheet.show(parentFragmentManager) { refresh() }
        }
        refresh()
    }

    /**
     * refresh must run after onViewCreated, because it writes to the lateinit views set there.
     */
    fun refresh() {
        val month = FamilyStore.currentMonth()
        val shares = FamilyStore.shares(month)
        val total = FamilyStore.monthExpenseTotal(month)
        // The average is total divided by the member count, so 90.0 with 3 members gives 30.00.
        // With no members it is 0.0, which avoids showing Infinity or NaN from a Double division
        // by zero.
        val perHead = if (FamilyStore.members().isNotEmpty()) total / FamilyStore.members().size else 0.0
        totalView.text = "本月 ¥%.2f · 人均 ¥%.2f".format(total, perHead)
        (list.adapter as ShareAdapter).submit(shares)
    }

    private inner class ShareAdapter : RecyclerView.Adapter<ShareAdapter.Holder>() {
        private var items: List<ExpenseShare> = emptyList()

        /**
         * The stored list is replaced whole and every row rebinds, so no diffing is done.
         */
        fun submit(data: List<ExpenseShare>) { items = data; notifyDataSetChanged() }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(layoutInflater.inflate(R.layout.item_expense_share, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])
        override fun getItemCount(): Int = items.size

        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            fun bind(s: ExpenseShare) {
                itemView.findViewById<TextView>(R.id.tv_share_title).text = "${s.purpose} ¥${s.amount}"
                val preview = FamilyStore.splitPreview(s.amount, s.memberIds, s.weights)
                // Only the first entry of the preview map is shown as the per-person figure. An
                // empty map shows 0.00.
                val perPerson = preview.values.firstOrNull() ?: 0.0
                itemView.findViewById<TextView>(R.id.tv_share_meta).text = "每人约 ¥%.2f".format(perPerson)
                // Settled shares are dimmed to half opacity, but their settle button stays wired.
                itemView.alpha = if (s.settled) 0.5f else 1.0f
                itemView.findViewById<View>(R.id.btn_settle).setOnClickListener {
                    // After settling, refresh reloads the month's shares and total, so the row's
                    // new state comes from the store rather than from the bound object.
                    FamilyStore.settleShare(s.id)
                    refresh()
                }
            }
        }
    }
}
