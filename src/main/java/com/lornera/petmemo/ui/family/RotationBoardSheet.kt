/*
 * Shows a week's rotation as one heading per day and one line per task type naming the assigned
 * member, with a button that regenerates the rotation through FamilyStore. The grid is read once
 * when the view is created and is not redrawn while the sheet stays open, so the button reports
 * the change through the callback and closes the sheet.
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
import com.lornera.petmemo.util.FamilyStore

/** 轮值板底表 · 周轮值 */
class RotationBoardSheet : BottomSheetDialogFragment() {

    /**
     * Runs after every auto-rotate tap, even when no rotation was generated; only show sets it.
     */
    var onChanged: (() -> Unit)? = null

    companion object {
        fun show(fm: FragmentManager, onChanged: (() -> Unit)? = null) {
            val sheet = RotationBoardSheet()
            sheet.onChanged = onChanged
            sheet.show(fm, "rotation_board")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sheet_rotation_board, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val grid = view.findViewById<LinearLayout>(R.id.ll_rotation_grid)
        val members = FamilyStore.members()
        val weekdays = listOf("一", "二", "三", "四", "五", "六", "日")

        grid.removeAllViews()
        // Weekday numbers 1 to 7 are matched directly against the stored task weekday, and the
        // label takes weekday - 1, so weekday 1 uses the first list entry.
        for (weekday in 1..7) {
            val dayLabel = TextView(requireContext())
            dayLabel.text = getString(R.string.fy_rotation_day_fmt, weekdays[weekday - 1])
            dayLabel.setTextColor(dayLabel.resources.getColor(R.color.fy_ink, null))
            dayLabel.textSize = 14f
            dayLabel.setPadding(0, 8, 0, 8)
            grid.addView(dayLabel)

            FamilyStore.TASK_TYPES.forEach { taskType ->
                val assigned = FamilyStore.rotationTasks().find { it.weekday == weekday && it.taskType == taskType }
                // Falls back to the unassigned text when no task matches this day and type, or
                // when its member id is no longer among the members.
                val memberName = assigned?.let { members.find { m -> m.id == it.memberId }?.name } ?: "未分配"
                val taskCell = TextView(requireContext())
                taskCell.text = "${FamilyStore.TASK_LABELS[taskType]} → $memberName"
                taskCell.setTextColor(taskCell.resources.getColor(R.color.fy_ink_soft, null))
                taskCell.textSize = 13f
                grid.addView(taskCell)
            }
        }

        view.findViewById<View>(R.id.btn_auto_rotate).setOnClickListener {
            val memberIds = members.map { it.id }
            // With no members autoRotate is skipped, yet the callback still runs and the sheet
            // still closes.
            if (memberIds.isNotEmpty()) {
                FamilyStore.autoRotate(memberIds)
            }
            onChanged?.invoke()
            dismiss()
        }
    }
}
