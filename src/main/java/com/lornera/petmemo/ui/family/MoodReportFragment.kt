/*
 * Builds the current month's mood report for one pet. The pet is the one in PetContext, or else
 * the first stored pet. FamilyStore.moodDistribution supplies a mood-to-days map. That map feeds
 * the calendar view, a list of bars ranked by day count and the text copied to the clipboard. A
 * separate low-mood streak count decides whether the alert card shows.
 */
package com.lornera.petmemo.ui.family

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.widget.FyMoodCalendarView
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.FamilyStore
import com.lornera.petmemo.util.PetContext

class MoodReportFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_mood_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no current pet and no stored pets, the method returns early, leaving the layout
        // with no data.
        val petId = PetContext.currentPetId
            ?: DiaryPetStore.getPets().firstOrNull()?.id ?: return
        val month = FamilyStore.currentMonth()
        val stats = FamilyStore.moodDistribution(petId, month)

        view.findViewById<FyMoodCalendarView>(R.id.mood_calendar).setData(month, stats)

        val llRank = view.findViewById<LinearLayout>(R.id.ll_rank_bars)
        // Clears the old rows so the ranking is never shown twice.
        llRank.removeAllViews()
        // maxDays is at least 1, so the division below never divides by zero; an empty map also
        // gives 1.
        val maxDays = stats.values.maxOrNull()?.coerceAtLeast(1) ?: 1
        stats.entries.sortedByDescending { it.value }.forEach { (mood, days) ->
            val row = layoutInflater.inflate(R.layout.item_mood_rank_bar, llRank, false)
            row.findViewById<TextView>(R.id.tv_mood_label).text = mood
            val barView = row.findViewById<View>(R.id.view_mood_bar)
            // Bars scale to 120 dp for the top mood, with a 12 dp minimum. With maxDays 10, 6 days
            // gives 6*120/10 = 72, and 0 days gives 0, raised to 12.
            val barW = (days * 120 / maxDays).coerceAtLeast(12)
            // Turns the dp width into pixels using the screen density.
            barView.layoutParams.width = (barW * resources.displayMetrics.density).toInt()
            row.findViewById<TextView>(R.id.tv_mood_days).text = "${days}天"
            llRank.addView(row)
        }

        val alertCard = view.findViewById<View>(R.id.ll_alert_card)
        val streak = FamilyStore.lowMoodStreakDays(petId)
        // The card shows only when the streak is 3 days or more.
        alertCard.visibility = if (streak >= 3) View.VISIBLE else View.GONE

        view.findViewById<View>(R.id.btn_copy_report).setOnClickListener {
            // Lines follow the map's own order, not the day-sorted order of the bars.
            val text = buildString {
                append("情绪月报 $month\n")
                stats.forEach { (m, d) -> append("$m：${d} 天\n") }
            }
            val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("mood", text))
            Toast.makeText(requireContext(), R.string.fy_copy_report, Toast.LENGTH_SHORT).show()
        }
    }
}
