/*
 * Shows the selected pet's diary notes in one of three modes: a timeline list, a two-column
 * staggered grid, or a week of day cards. onViewCreated binds every view, wires the pet chips,
 * mood/scene filter chips, search box and mode buttons, then calls switchMode(TIMELINE). onResume
 * and every dialog or sheet callback call refresh, which reloads pets from DiaryPetStore, picks
 * the no-pet panel or the main panel, and re-renders the current mode. The list modes apply
 * filterMood, filterScene and the search text in refreshListOnly. Week mode hides the filter row
 * and shows template chips when the week has no notes.
 */
package com.lornera.petmemo.ui.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.common.DiaryNoteAdapter
import com.lornera.petmemo.ui.common.PetChipAdapter
import com.lornera.petmemo.ui.diary.AddPetDialog
import com.lornera.petmemo.ui.diary.DayNotesSheet
import com.lornera.petmemo.ui.diary.DiaryDetailActivity
import com.lornera.petmemo.ui.diary.WriteNoteSheet
import com.lornera.petmemo.ui.family.MoodReportFragment
import com.lornera.petmemo.ui.widget.RuiheEmptyUi
import com.lornera.petmemo.ui.widget.TabDecor
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.PetContext
import com.lornera.petmemo.util.PrefabCatalog
import java.util.Calendar
import java.util.Locale

/** 三种视图：时间线 / 拍立得 / 周回忆 */
class DiaryFeedFragment : Fragment() {

    private enum class ViewMode { TIMELINE, POLAROID, WEEK }

    /**
     * Read by refresh and refreshListOnly to choose between week cards and the list, and to pick
     * the adapter's display style.
     */
    private var viewMode = ViewMode.TIMELINE
    private lateinit var adapter: DiaryNoteAdapter
    private lateinit var chipAdapter: PetChipAdapter
    private lateinit var recycler: RecyclerView
    private lateinit var emptyHint: View
    private lateinit var filterRow: View
    private lateinit var weekPanel: View
    private lateinit var btnModeList: TextView
    private lateinit var btnModePolaroid: TextView
    private lateinit var btnModeWeek: TextView

    /**
     * Null means no filter for that field; each is set only by the chip callbacks registered in
     * onViewCreated.
     */
    private var filterMood: String? = null
    private var filterScene: String? = null
    private lateinit var searchInput: EditText
    private lateinit var templatePanel: View
    private lateinit var templateChips: LinearLayout
    private lateinit var noPetPanel: View
    private lateinit var mainPanel: View
    private lateinit var fabWrite: View
    private lateinit var weekDayCards: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_diary_feed, container, false)

    /**
     * Every lateinit field must be assigned before switchMode runs at the end, because switchMode
     * and the refresh methods read them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ── 宣传横幅 ──
        TabDecor.bind(view, R.drawable.fy_img_bg_diary,
            R.drawable.fy_img_tab_promo_diary, R.string.tab_promo_diary_title, R.string.tab_promo_diary_subtitle)

        // ── 情绪报告入口 ──
        view.findViewById<View?>(R.id.btn_mood_report)?.setOnClickListener {
            // addToBackStack lets the back button return to this feed instead of leaving the
            // screen.
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, MoodReportFragment())
                .addToBackStack("mood_report")
                .commit()
        }

        val chipsRecycler = view.findViewById<RecyclerView>(R.id.rv_diary_pet_chips)
        recycler = view.findViewById(R.id.rv_diary_notes)
        emptyHint = view.findViewById(R.id.ll_diary_empty)
        filterRow = view.findViewById(R.id.ll_diary_filters)
        weekPanel = view.findViewById(R.id.ll_week_panel)
        weekDayCards = view.findViewById(R.id.ll_week_day_cards)
        btnModeList = view.findViewById(R.id.btn_mode_list)
        btnModePolaroid = view.findViewById(R.id.btn_mode_polaroid)
        btnModeWeek = view.findViewById(R.id.btn_mode_week)
        searchInput = view.findViewById(R.id.et_diary_keyword)
        templatePanel = view.findViewById(R.id.ll_diary_templates)
        templateChips = view.findViewById(R.id.ll_diary_template_chips)
        noPetPanel = view.findViewById(R.id.ll_diary_no_pet)
        mainPanel = view.findViewById(R.id.ll_diary_main)
        fabWrite = view.findViewById(R.id.fab_write_note)

        // 无宠物时的引导页
        val diaryHero = view.findViewById<View>(R.id.include_diary_no_pet_hero)
        RuiheEmptyUi.bindHero(diaryHero, R.string.ruihe_diary_no_pet_title, R.string.ruihe_diary_no_pet_sub)
        RuiheEmptyUi.fillSteps(
            view.findViewById(R.id.ll_diary_no_pet_steps),
            layoutInflater,
            listOf(
                R.string.ruihe_step_add_pet to R.string.ruihe_diary_step_add_desc,
                R.string.ruihe_step_write_diary to R.string.ruihe_diary_step_write_desc
            )
        )
        view.findViewById<View>(R.id.btn_diary_no_pet_add).setOnClickListener {
            // After a pet is added, refresh finds a non-empty pet list and swaps the no-pet panel
            // for the main panel.
            AddPetDialog.show(this) { refresh() }
        }

        // The selected pet is stored globally in PetContext, so refresh re-reads it for both the
        // chip highlight and the notes shown.
        chipAdapter = PetChipAdapter { pet ->
            PetContext.currentPetId = pet.id
            refresh()
        }
        chipsRecycler.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        chipsRecycler.adapter = chipAdapter

        adapter = DiaryNoteAdapter { note -> DiaryDetailActivity.start(requireContext(), note.id) }
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter

        // Filter changes call refreshListOnly rather than refresh because the pet list and panels
        // are unchanged.
        setupFilterChips(view.findViewById(R.id.ll_filter_mood), DiaryPetStore.MOODS) { selected ->
            filterMood = selected; refreshListOnly()
        }
        setupFilterChips(view.findViewById(R.id.ll_filter_scene), DiaryPetStore.SCENES) { selected ->
            filterScene = selected; refreshListOnly()
        }

        // Only afterTextChanged acts, so each edit reloads the pet's notes and filters them again.
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { refreshListOnly() }
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
        })

        btnModeList.setOnClickListener { switchMode(ViewMode.TIMELINE) }
        btnModePolaroid.setOnClickListener { switchMode(ViewMode.POLAROID) }
        btnModeWeek.setOnClickListener { switchMode(ViewMode.WEEK) }

        view.findViewById<View>(R.id.btn_write_first_home).setOnClickListener {
            // With no current pet the click does nothing; the fab below handles that case by
            // offering AddPetDialog instead.
            val pet = PetContext.currentPet() ?: return@setOnClickListener
            WriteNoteSheet.show(parentFragmentManager, pet.id) { refresh() }
        }

        fabWrite.setOnClickListener {
            val pet = PetContext.currentPet()
            if (pet == null) {
                AddPetDialog.show(this) { refresh() }
            } else {
                WriteNoteSheet.show(parentFragmentManager, pet.id) { refresh() }
            }
        }

        // Sets the initial button selection and layout; onResume then calls refresh, which renders
        // again with the pet panels set.
        switchMode(ViewMode.TIMELINE)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun switchMode(mode: ViewMode) {
        viewMode = mode
        btnModeList.isSelected = mode == ViewMode.TIMELINE
        btnModePolaroid.isSelected = mode == ViewMode.POLAROID
        btnModeWeek.isSelected = mode == ViewMode.WEEK

        // Week mode replaces the filter row and recycler with the week panel, so the filters have
        // no effect there.
        val showList = mode != ViewMode.WEEK
        filterRow.visibility = if (showList) View.VISIBLE else View.GONE
        weekPanel.visibility = if (mode == ViewMode.WEEK) View.VISIBLE else View.GONE
        recycler.visibility = if (showList) View.VISIBLE else View.GONE
        // A new layout manager is built on every switch; the polaroid grid uses two vertical
        // columns, the other modes a plain list.
        recycler.layoutManager = if (mode == ViewMode.POLAROID) {
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        } else {
            LinearLayoutManager(requireContext())
        }
        // Cleared here and then set again by refreshListOnly or renderWeekCards, which alone shows
        // the templates.
        emptyHint.visibility = View.GONE
        templatePanel.visibility = View.GONE
        if (mode == ViewMode.WEEK) renderWeekCards() else refreshListOnly()
    }

    /**
     * Public and passed as the completion callback to dialogs and sheets, so any pet or note
     * change re-renders the whole feed.
     */
    fun refresh() {
        val pets = DiaryPetStore.getPets()
        // The selected id may be null, in which case the chip adapter gets no selection.
        chipAdapter.submit(pets, PetContext.currentPet()?.id)
        if (pets.isEmpty()) {
            noPetPanel.visibility = View.VISIBLE; mainPanel.visibility = View.GONE
            emptyHint.visibility = View.GONE; templatePanel.visibility = View.GONE
            fabWrite.visibility = View.GONE
            // Clearing the adapter stops stale notes from an earlier pet showing when the main
            // panel comes back.
            adapter.submit(emptyList()); return
        }
        noPetPanel.visibility = View.GONE; mainPanel.visibility = View.VISIBLE
        fabWrite.visibility = View.VISIBLE
        if (viewMode == ViewMode.WEEK) renderWeekCards() else refreshListOnly()
    }

    private fun refreshListOnly() {
        // With no current pet this returns early and leaves the list, empty hint and recycler as
        // they were.
        val petId = PetContext.currentPet()?.id ?: return
        // Trimming means input "  walk " searches "walk", which matches content "Morning Walk"
        // because the match ignores case.
        val keyword = searchInput.text?.toString()?.trim() ?: ""
        // All three conditions must hold: with mood set and keyword "walk", a note of that mood
        // whose content lacks "walk" is dropped.
        val list = DiaryPetStore.getNotesForPet(petId).filter { note ->
            (filterMood == null || note.mood == filterMood) &&
                (filterScene == null || note.effectiveScene() == filterScene) &&
                (keyword.isEmpty() || note.content.contains(keyword, ignoreCase = true))
        }
        adapter.submit(list, if (viewMode == ViewMode.POLAROID) {
            DiaryNoteAdapter.DisplayStyle.POLAROID
        } else {
            DiaryNoteAdapter.DisplayStyle.TIMELINE
        })
        // The list modes show only the empty hint; the template panel stays hidden here because
        // switchMode cleared it.
        emptyHint.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        recycler.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun renderWeekCards() {
        val petId = PetContext.currentPet()?.id ?: return
        // Cards are rebuilt from scratch on every call, so repeated refreshes do not stack
        // duplicate cards.
        weekDayCards.removeAllViews()
        val labels = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
        var totalWeek = 0
        // Position i in the offsets list takes labels[i] as its weekday name, and each day's notes
        // are counted toward the weekly total.
        DiaryPetStore.weekDayMillisOffsets().forEachIndexed { index, dayMs ->
            val dayNotes = DiaryPetStore.notesByEventDay(petId, dayMs)
            totalWeek += dayNotes.size
            val card = layoutInflater.inflate(R.layout.item_diary_day_card, weekDayCards, false)
            // Calendar.MONTH is zero-based, hence the +1 when formatting; for example, March gives
            // 2 and is shown as 3.
            val cal = Calendar.getInstance(Locale.CHINA).apply { timeInMillis = dayMs }
            // Days are compared by dayIndex rather than raw millis, so any time on the current day
            // counts as today.
            val dateLabel = if (DiaryPetStore.dayIndex(dayMs) == DiaryPetStore.dayIndex(System.currentTimeMillis())) {
                getString(R.string.diary_week_today_fmt, labels[index])
            } else {
                getString(R.string.diary_week_day_fmt, labels[index], cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
            }
            card.findViewById<TextView>(R.id.tv_day_card_title).text = dateLabel
            card.findViewById<TextView>(R.id.tv_day_card_count).text =
                getString(R.string.diary_week_count_fmt, dayNotes.size)
            val noteList = card.findViewById<LinearLayout>(R.id.ll_day_card_notes)
            // Each card previews at most three notes, each cut to 40 characters; the card click
            // opens DayNotesSheet with the full day.
            dayNotes.take(3).forEach { note ->
                val tv = TextView(requireContext()).apply {
                    text = getString(R.string.diary_week_line_fmt,
                        note.effectiveScene(), note.mood, note.content.take(40))
                    setTextColor(resources.getColor(R.color.text_secondary, null))
                    textSize = 13f
                }
                noteList.addView(tv)
            }
            card.setOnClickListener {
                DayNotesSheet.show(parentFragmentManager, petId, dayMs) { refresh() }
            }
            weekDayCards.addView(card)
        }
        // Templates appear only when all the week's days have zero notes, giving a starting point
        // for a first entry.
        if (totalWeek == 0) {
            emptyHint.visibility = View.VISIBLE
            templatePanel.visibility = View.VISIBLE
            renderTemplates(petId)
        } else {
            emptyHint.visibility = View.GONE
            templatePanel.visibility = View.GONE
        }
    }

    /**
     * Chips are cleared first, since this runs each time an empty week is rendered.
     */
    private fun renderTemplates(petId: String) {
        templateChips.removeAllViews()
        PrefabCatalog.diaryTemplates().forEach { t ->
            val chip = layoutInflater.inflate(R.layout.item_category_chip, templateChips, false) as TextView
            chip.text = t.label
            chip.setOnClickListener {
                // The chosen template's starter text and scene prefill the new note; saving
                // triggers refresh, which may then hide the templates.
                WriteNoteSheet.show(parentFragmentManager, petId, draftContent = t.starter, draftScene = t.scene) { refresh() }
            }
            templateChips.addView(chip)
        }
    }

    /**
     * Builds an "all" chip with value null followed by one chip per value, and passes the clicked
     * value to onSelect.
     */
    private fun setupFilterChips(layout: LinearLayout, values: List<String>, onSelect: (String?) -> Unit) {
        layout.removeAllViews()
        val allLabel = getString(R.string.diary_filter_all)
        val chips = listOf(null to allLabel) + values.map { it to it }
        // Captured by every chip's click handler; it starts as null, so the "all" chip is the one
        // selected initially.
        var selectedVal: String? = null

        chips.forEach { (value, label) ->
            val chip = layoutInflater.inflate(R.layout.item_category_chip, layout, false) as TextView
            chip.text = label
            chip.isSelected = value == selectedVal
            chip.setOnClickListener {
                selectedVal = value; onSelect(value)
                // The highlight follows the clicked chip's label: each child's text is compared
                // with it, which leaves exactly that chip selected when labels are distinct.
                for (i in 0 until layout.childCount) {
                    layout.getChildAt(i).isSelected = (layout.getChildAt(i) as TextView).text == label
                }
            }
            layout.addView(chip)
        }
    }
}
