/*
 * Shows two pets from DiaryPetStore side by side: note counts for the month, top mood and scene,
 * four weekly counts, a weight chart and a wall of milestone stamps. onResume calls
 * refreshSpinners, which reloads the pets, shows the empty view when there are fewer than two, and
 * fills both spinners. Spinner picks, stamp taps and saved weights all go through updateStats,
 * which copies the spinner positions into lastIndexA and lastIndexB and redraws the page. The two
 * mode buttons change only the chart's x axis and redraw just the chart.
 */
package com.lornera.petmemo.ui.main

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.lornera.petmemo.R
import com.lornera.petmemo.data.DiaryPet
import com.lornera.petmemo.ui.diary.AddPetDialog
import com.lornera.petmemo.ui.diary.WriteWeightSheet
import com.lornera.petmemo.ui.memory.MemoryBookStudioActivity
import com.lornera.petmemo.ui.widget.FyWeightCompareChartView
import com.lornera.petmemo.ui.widget.TabDecor
import com.lornera.petmemo.util.DiaryPetStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 双宠对比与成长 */
class GrowthCompareFragment : Fragment() {

    /**
     * The list last loaded by refreshSpinners. The two indices point into it, and the spinners'
     * adapter holds the names in the same order.
     */
    private var pets = listOf<DiaryPet>()
    /**
     * Starts at 0 and 1 so the first two pets are compared. refreshSpinners clamps these after a
     * reload, and updateStats overwrites them from the spinners.
     */
    private var lastIndexA = 0
    private var lastIndexB = 1
    /**
     * When true, x is the months since the birthday or home date. When false, x is the record's
     * place in time order (1, 2, 3…).
     */
    private var ageAlignedMode = true

    private lateinit var spinnerA: Spinner
    private lateinit var spinnerB: Spinner
    private lateinit var emptyView: View
    private lateinit var compareBody: View
    private lateinit var monthCountA: TextView
    private lateinit var topMoodA: TextView
    private lateinit var weekCountsA: TextView
    private lateinit var topSceneA: TextView
    private lateinit var monthCountB: TextView
    private lateinit var topMoodB: TextView
    private lateinit var weekCountsB: TextView
    private lateinit var topSceneB: TextView
    private lateinit var weightChart: FyWeightCompareChartView
    private lateinit var modeAgeBtn: TextView
    private lateinit var modeRecentBtn: TextView
    private lateinit var stampWallHost: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_growth_compare, container, false)

    /**
     * Only binds views and listeners. Data is first loaded by refreshSpinners in onResume, which
     * runs after this.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecor.bind(
            root = view,
            bgResId = R.drawable.fy_img_bg_diary,
            titleImageResId = R.drawable.fy_img_tab_promo_growth,
            titleStringResId = R.string.tab_promo_compare_title,
            subtitleStringResId = R.string.tab_promo_compare_subtitle,
        )
        view.findViewById<View>(R.id.ll_memory_book_banner).setOnClickListener {
            MemoryBookStudioActivity.start(requireContext())
        }
        spinnerA = view.findViewById(R.id.spinner_pet_a)
        spinnerB = view.findViewById(R.id.spinner_pet_b)
        emptyView = view.findViewById(R.id.ll_compare_empty)
        compareBody = view.findViewById(R.id.ll_compare_body)
        monthCountA = view.findViewById(R.id.tv_month_count_a)
        topMoodA = view.findViewById(R.id.tv_top_mood_a)
        weekCountsA = view.findViewById(R.id.tv_week_counts_a)
        topSceneA = view.findViewById(R.id.tv_top_scene_a)
        monthCountB = view.findViewById(R.id.tv_month_count_b)
        topMoodB = view.findViewById(R.id.tv_top_mood_b)
        weekCountsB = view.findViewById(R.id.tv_week_counts_b)
        topSceneB = view.findViewById(R.id.tv_top_scene_b)
        weightChart = view.findViewById(R.id.view_weight_compare_chart)
        modeAgeBtn = view.findViewById(R.id.btn_weight_mode_age)
        modeRecentBtn = view.findViewById(R.id.btn_weight_mode_recent)
        stampWallHost = view.findViewById(R.id.ll_stamp_wall_host)

        // One listener serves both spinners. updateStats reads both positions itself, so it does
        // not matter which spinner fired.
        val itemListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long,
            ) {
                updateStats()
            }

            // Nothing to clear, so the last stats stay on screen.
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        spinnerA.onItemSelectedListener = itemListener
        spinnerB.onItemSelectedListener = itemListener

        view.findViewById<View>(R.id.btn_compare_add_pet).setOnClickListener {
            // Reloading after an add lets the new pet appear, and turns the empty view into the
            // comparison once there are two pets.
            AddPetDialog.show(this) { refreshSpinners() }
        }
        view.findViewById<View>(R.id.btn_growth_add_weight).setOnClickListener {
            // The weight is written for pet A only. The tap does nothing if that index no longer
            // points at a pet.
            val pet = pets.getOrNull(lastIndexA) ?: return@setOnClickListener
            // Redrawing after the save puts the new record on the chart.
            WriteWeightSheet.show(parentFragmentManager, pet.id) { updateStats() }
        }
        modeAgeBtn.setOnClickListener {
            // The mode buttons redraw only the chart. The stats and stamps stay as they are.
            ageAlignedMode = true
            updateChartModeButtons()
            updateWeightChart()
        }
        modeRecentBtn.setOnClickListener {
            ageAlignedMode = false
            updateChartModeButtons()
            updateWeightChart()
        }
        // Highlights the age button to match the default mode before any data is shown.
        updateChartModeButtons()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume keeps the list and stats in step with the store each time the
        // screen returns.
        refreshSpinners()
    }

    private fun updateChartModeButtons() {
        modeAgeBtn.isSelected = ageAlignedMode
        modeRecentBtn.isSelected = !ageAlignedMode
    }

    private fun refreshSpinners() {
        pets = DiaryPetStore.getPets()
        // With fewer than two pets nothing is compared. The spinners keep their old adapter and
        // updateStats is not run.
        if (pets.size < 2) {
            emptyView.visibility = View.VISIBLE
            compareBody.visibility = View.GONE
            return
        }
        emptyView.visibility = View.GONE
        compareBody.visibility = View.VISIBLE
        val names = pets.map { it.name }
        // Both spinners share one adapter, so a position in either spinner is an index into pets.
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, names)
        spinnerA.adapter = adapter
        spinnerB.adapter = adapter
        // Keeps A valid if pets were removed. For example, if A was 4 and 3 pets remain, A becomes
        // 2.
        lastIndexA = lastIndexA.coerceIn(0, pets.lastIndex)
        // Pet B must differ from pet A: if the clamped indices collide, B moves to the next pet
        // and wraps, so with 3 pets and both at 2, B becomes 0. Otherwise B is only clamped to the
        // new list.
        lastIndexB = if (pets.size > 1) {
            if (lastIndexB.coerceIn(0, pets.lastIndex) == lastIndexA) {
                (lastIndexA + 1) % pets.size
            } else {
                lastIndexB.coerceIn(0, pets.lastIndex)
            }
        } else {
            0
        }
        // setSelection may report the pick at once, and updateStats then reads B's fresh position
        // into lastIndexB, so B's index is taken before A is set.
        val indexB = lastIndexB
        spinnerA.setSelection(lastIndexA)
        spinnerB.setSelection(indexB)
        // Drawn explicitly because setSelection to an unchanged position may not trigger the
        // listener at all.
        updateStats()
    }

    private fun updateStats() {
        // Guards listener calls that arrive while fewer than two pets are loaded.
        if (pets.size < 2) return
        // The spinners are the source of truth here. Picking the same pet in both is accepted;
        // only refreshSpinners forces B to differ.
        lastIndexA = spinnerA.selectedItemPosition
        lastIndexB = spinnerB.selectedItemPosition
        // A spinner with no selection reports -1, so getOrNull yields null and nothing is drawn.
        val petA = pets.getOrNull(lastIndexA) ?: return
        val petB = pets.getOrNull(lastIndexB) ?: return

        // The milestones must exist before renderPetStamps reads them further down.
        DiaryPetStore.ensureMilestonesForPet(petA)
        DiaryPetStore.ensureMilestonesForPet(petB)

        bindSide(petA, monthCountA, topMoodA, weekCountsA, topSceneA)
        bindSide(petB, monthCountB, topMoodB, weekCountsB, topSceneB)

        // The chart and the whole stamp wall are rebuilt on every call.
        updateWeightChart()
        renderStampWall(petA, petB)
    }

    /**
     * Uses the stored indices rather than the spinners, so a mode switch redraws the pair last
     * read by updateStats.
     */
    private fun updateWeightChart() {
        val petA = pets.getOrNull(lastIndexA) ?: return
        val petB = pets.getOrNull(lastIndexB) ?: return
        val seriesA = buildWeightPoints(petA)
        val seriesB = buildWeightPoints(petB)
        val xLabel = if (ageAlignedMode) "月龄" else "次"
        weightChart.setData(petA.name, seriesA, petB.name, seriesB, xLabel)
    }

    private fun buildWeightPoints(pet: DiaryPet): List<FyWeightCompareChartView.Point> {
        // Ascending time order means recent mode numbers the points from oldest to newest.
        val records = DiaryPetStore.getWeightsForPet(pet.id).sortedBy { it.recordedAt }
        if (records.isEmpty()) return emptyList()
        // The birthday is used when it is positive; otherwise the home date is the reference.
        val homeRef = if (pet.birthdayMillis > 0L) pet.birthdayMillis else pet.homeDate
        // Each record gives one point. In recent mode the oldest record is x = 1 and the third
        // oldest is x = 3.
        return records.mapIndexed { index, record ->
            val x = if (ageAlignedMode) {
                // months of age, counting a month as 30 days
                val monthAge = (record.recordedAt - homeRef) / (30f * 24f * 60f * 60f * 1000f)
                // A record 45 days after the reference gives 1.5. Records dated before the
                // reference are held at 0.
                monthAge.coerceAtLeast(0f)
            } else {
                (index + 1).toFloat()
            }
            // In recent mode the xMonthAge field holds the record's count, not an age.
            FyWeightCompareChartView.Point(
                xMonthAge = x,
                yKg = record.kg,
                label = "${record.kg}kg",
            )
        }
    }

    private fun renderStampWall(petA: DiaryPet, petB: DiaryPet) {
        // The wall is cleared first because every updateStats call rebuilds it; without this,
        // stamps would pile up.
        stampWallHost.removeAllViews()
        renderPetStamps(petA)
        renderPetStamps(petB)
    }

    private fun renderPetStamps(pet: DiaryPet) {
        // Converts dp sizes to pixels. For example, 8 dp at density 2.0 becomes 16 px.
        val density = resources.displayMetrics.density
        val items = DiaryPetStore.getMilestonesForPet(pet.id)
        // The header shows, for example, 3 lit out of 10 milestones.
        val doneCount = items.count { it.done }
        val header = TextView(requireContext()).apply {
            text = "${pet.name} · 已点亮 $doneCount / ${items.size} 枚印章"
            setTextColor(resources.getColor(R.color.fy_ink, null))
            textSize = 13f
            setTypeface(null, Typeface.BOLD)
            setPadding(0, (8 * density).toInt(), 0, (6 * density).toInt())
        }
        stampWallHost.addView(header)

        // Day and month only, with no year.
        val dateFmt = SimpleDateFormat("MM/dd", Locale.CHINA)
        var row: LinearLayout? = null
        items.forEachIndexed { index, milestone ->
            if (index % 2 == 0) {
                row = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { bottomMargin = (6 * density).toInt() }
                }
                stampWallHost.addView(row)
            }
            val stampView = TextView(requireContext()).apply {
                text = if (milestone.done) {
                    // A done stamp with no timestamp shows the lit text instead of a date.
                    val at = if (milestone.doneAt > 0L) dateFmt.format(Date(milestone.doneAt)) else "已点亮"
                    "🏅 ${milestone.title}\n$at"
                } else {
                    "○ ${milestone.title}\n待点亮"
                }
                textSize = 12f
                setTextColor(
                    resources.getColor(
                        if (milestone.done) R.color.fy_ink else R.color.fy_ink_soft,
                        null,
                    ),
                )
                background = resources.getDrawable(
                    if (milestone.done) R.drawable.fy_bg_stamp_done else R.drawable.fy_bg_stamp_pending,
                    null,
                )
                setPadding((10 * density).toInt(), (8 * density).toInt(), (10 * density).toInt(), (8 * density).toInt())
                // Zero width with weight 1 splits the row evenly. The left stamp gets an end
                // margin to leave a gap.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    if (index % 2 == 0) marginEnd = (6 * density).toInt()
                }
                setOnClickListener {
                    // Toggles the stamp. Marking it done records the current time; undoing it
                    // resets the time to 0.
                    val newDone = !milestone.done
                    DiaryPetStore.updateMilestone(
                        milestone.copy(
                            done = newDone,
                            doneAt = if (newDone) System.currentTimeMillis() else 0L,
                        ),
                    )
                    // The whole wall and the stats are rebuilt, so this view is replaced rather
                    // than updated in place.
                    updateStats()
                }
            }
            row?.addView(stampView)
        }
        // With an odd count, a weight-1 spacer keeps the last lone stamp at half width instead of
        // letting it stretch.
        if (items.size % 2 == 1) {
            row?.addView(
                View(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
                },
            )
        }
    }

    /**
     * Fills one column of stats. updateStats calls it once for pet A and once for pet B with that
     * side's views.
     */
    private fun bindSide(
        pet: DiaryPet,
        monthView: TextView,
        moodView: TextView,
        weeksView: TextView,
        sceneView: TextView,
    ) {
        monthView.text = getString(R.string.compare_month_count_fmt, pet.name, DiaryPetStore.monthNoteCount(pet.id))
        moodView.text = formatTopMood(pet.name, DiaryPetStore.topMoodInMonth(pet.id))

        val weeks = DiaryPetStore.lastFourWeekCounts(pet.id)
        // Makes exactly four values: [3, 1] becomes [3, 1, 0, 0], and any entries past the fourth
        // are dropped.
        val padded = IntArray(4) { i -> if (i < weeks.size) weeks[i] else 0 }
        weeksView.text = getString(
            R.string.compare_four_weeks_fmt,
            pet.name,
            padded[0],
            padded[1],
            padded[2],
            padded[3],
        )

        val scene = DiaryPetStore.topSceneInMonth(pet.id)
        // A null scene selects the no-scene string instead of naming one.
        sceneView.text = if (scene == null) {
            getString(R.string.compare_no_scene_fmt, pet.name)
        } else {
            getString(R.string.compare_top_scene_fmt, pet.name, scene)
        }
    }

    /**
     * A null mood selects the no-mood string; otherwise the mood is put into the text.
     */
    private fun formatTopMood(petName: String, mood: String?): String =
        if (mood == null) {
            getString(R.string.compare_no_mood_fmt, petName)
        } else {
            getString(R.string.compare_top_mood_fmt, petName, mood)
        }
}
