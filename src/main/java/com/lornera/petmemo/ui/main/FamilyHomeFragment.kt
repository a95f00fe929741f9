/*
 * Drives the family home tab by showing either an empty-state onboarding screen or, once a pet
 * exists, a dashboard read from DiaryPetStore, FamilyStore, FyBountyStore and the catalogs.
 * onViewCreated binds the layout views and inserts two cards built in code, a bounty summary and a
 * collaboration board, at the top of the content column. onResume calls refresh, which chooses
 * empty or content and then rebuilds members, per-pet stats, the two-pet comparison, the bounty
 * card and the board. PetContext.currentPetId decides whose stats appear. Member chips, pet rows,
 * the board's view mode, its expansion flag and the selected member all trigger partial redraws of
 * the same containers, and each redraw clears its children first.
 */
package com.lornera.petmemo.ui.main

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.DiaryPet
import com.lornera.petmemo.data.FyBountyStatus
import com.lornera.petmemo.data.mock.FyMockSyncClient
import com.lornera.petmemo.ui.bounty.BountyBoardActivity
import com.lornera.petmemo.ui.diary.AddPetDialog
import com.lornera.petmemo.ui.diary.DayNotesSheet
import com.lornera.petmemo.ui.diary.WriteNoteSheet
import com.lornera.petmemo.ui.family.InviteMemberSheet
import com.lornera.petmemo.ui.family.RotationBoardSheet
import com.lornera.petmemo.ui.widget.FyMemberAdapter
import com.lornera.petmemo.ui.widget.RuiheEmptyUi
import com.lornera.petmemo.ui.widget.TabDecor
import com.lornera.petmemo.util.BreedCatalog
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.FamilyStore
import com.lornera.petmemo.util.FyBountyStore
import com.lornera.petmemo.util.PetContext
import com.lornera.petmemo.util.PrefabCatalog

/**
 * Every lateinit view below is assigned in onViewCreated, so refresh and the render methods must
 * not run before it; onResume meets this because the fragment lifecycle resumes only after the
 * view is created.
 */
class FamilyHomeFragment : Fragment() {

    private lateinit var memberAdapter: FyMemberAdapter
    private lateinit var emptyView: View
    private lateinit var contentView: View
    private lateinit var rotationContainer: LinearLayout
    private lateinit var bountyCardContainer: LinearLayout
    private lateinit var todayCount: TextView
    private lateinit var todayMood: TextView
    private lateinit var weekBars: LinearLayout
    private lateinit var weekInsight: TextView
    private lateinit var stageTitle: TextView
    private lateinit var humanAge: TextView
    private lateinit var stageTips: TextView
    private lateinit var milestoneHome: TextView
    private lateinit var milestoneNext: TextView
    private lateinit var growthGoalHome: TextView
    private lateinit var compareCard: View
    private lateinit var compareSummary: TextView
    private lateinit var compareStageHint: TextView
    private lateinit var compareStageDetail: TextView
    /**
     * Whether the seven-day schedule under the member board is open; its toggle link flips it, and
     * every refreshRotation reads it. Like the next two fields, it lives only in this instance's
     * fields.
     */
    private var weekScheduleExpanded = false
    /**
     * Member whose rotation tasks get the highlight color; refreshMembers resets it to the first
     * member when it is null or no longer in the list.
     */
    private var selectedMemberId: String? = null
    /**
     * Chooses which renderer fills the board under its header; the two mode chips switch it and
     * rebuild the board.
     */
    private var collabMode = CollabViewMode.BY_MEMBER

    private enum class CollabViewMode { BY_MEMBER, BY_PET }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_family_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecor.bind(
            view,
            R.drawable.fy_img_bg_home,
            R.drawable.fy_img_tab_promo_home,
            R.string.fy_home_title,
            R.string.fy_home_subtitle
        )
        // chipList is declared further down but must be set here first, because refresh toggles
        // its visibility and the member adapter is attached to it below.
        chipList = view.findViewById(R.id.rv_pet_chips)
        // Card padding comes from a dimen resource, while the bottom margin is 12 dp scaled by
        // density, e.g. 24 px at density 2.0.
        val padPx = resources.getDimensionPixelSize(R.dimen.card_padding)
        val d = resources.displayMetrics.density
        // Built in code rather than in the layout; refreshBountyCard fills its content on each
        // refresh.
        bountyCardContainer = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padPx, padPx, padPx, padPx)
            background = resources.getDrawable(R.drawable.fy_bg_azure_soft_card, null)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = (12 * d).toInt() }
        }
        // Holds the collaboration board, which refreshRotation clears and rebuilds.
        rotationContainer = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padPx, padPx, padPx, padPx)
            background = resources.getDrawable(R.drawable.fy_bg_card_paper_stroke, null)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = (12 * d).toInt()
            }
        }
        val main = view.findViewById<LinearLayout>(R.id.ll_family_content)
        // Indexes 0 and 1 put the bounty card first and the board second, ahead of every child the
        // layout already holds; the second index counts the card inserted just before it.
        main.addView(bountyCardContainer, 0)
        main.addView(rotationContainer, 1)

        emptyView = view.findViewById(R.id.ll_family_empty)
        // This is the same view as main above; refresh hides it when there are no pets.
        contentView = view.findViewById(R.id.ll_family_content)
        todayCount = view.findViewById(R.id.tv_today_count)
        todayMood = view.findViewById(R.id.tv_today_mood)
        weekBars = view.findViewById(R.id.ll_week_bars)
        weekInsight = view.findViewById(R.id.tv_week_insight)
        stageTitle = view.findViewById(R.id.tv_stage_title)
        humanAge = view.findViewById(R.id.tv_human_age)
        stageTips = view.findViewById(R.id.tv_stage_tips)
        milestoneHome = view.findViewById(R.id.tv_milestone_home)
        milestoneNext = view.findViewById(R.id.tv_milestone_next)
        compareCard = view.findViewById(R.id.ll_compare_card)
        compareSummary = view.findViewById(R.id.tv_compare_summary)
        compareStageHint = view.findViewById(R.id.tv_compare_stage_hint)
        compareStageDetail = view.findViewById(R.id.tv_compare_stage_detail)
        growthGoalHome = view.findViewById(R.id.tv_growth_goal_home)
        // Only visibility is toggled here; refreshCompare writes the detail text and reapplies
        // this flag after each rebuild.
        compareStageHint.setOnClickListener {
            compareExpanded = !compareExpanded
            compareStageDetail.isVisible = compareExpanded
        }
        // Switches to the growth tab only when the host is MainActivity; under any other host the
        // safe cast yields null and the tap does nothing.
        view.findViewById<View>(R.id.btn_go_milestone).setOnClickListener {
            (activity as? MainActivity)?.selectTab(R.id.tab_growth)
        }

        // Selecting a member makes their first pet current if they have one, and otherwise the
        // previous pet stays current. It then updates the chip highlight, redraws the board so
        // their tasks take the highlight color, and reloads stats for whichever pet is now
        // current.
        memberAdapter = FyMemberAdapter { member ->
            selectedMemberId = member.id
            member.petIds.firstOrNull()?.let { PetContext.currentPetId = it }
            memberAdapter.setSelected(member.id)
            refreshRotation()
            PetContext.currentPetId?.let { refreshStats(it) }
        }
        chipList.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        chipList.adapter = memberAdapter

        view.findViewById<View>(R.id.btn_write_note_home).setOnClickListener {
            // With no current pet the tap is ignored; after the sheet completes, the whole screen
            // refreshes so counts and moods update.
            val petId = PetContext.currentPetId ?: return@setOnClickListener
            WriteNoteSheet.show(parentFragmentManager, petId) { refresh() }
        }
        view.findViewById<View>(R.id.btn_add_pet_empty).setOnClickListener {
            AddPetDialog.show(this) { refresh() }
        }
        // Both add-pet buttons open the same dialog and end with a full refresh.
        view.findViewById<View>(R.id.btn_add_pet_chip).setOnClickListener {
            AddPetDialog.show(this) { refresh() }
        }
        rotationContainer.setOnClickListener { RotationBoardSheet.show(parentFragmentManager) { refreshRotation() } }
        // A long press on the empty-state add button opens the invite sheet and afterwards reloads
        // only the member chips.
        view.findViewById<View>(R.id.btn_add_pet_empty).setOnLongClickListener {
            InviteMemberSheet.show(parentFragmentManager) { refreshMembers() }
            true
        }
        // The empty-state hero, step list and placeholder week bars are filled once here; refresh
        // never touches them again.
        RuiheEmptyUi.bindHero(
            view.findViewById(R.id.include_family_empty_hero),
            R.string.family_empty_title,
            R.string.family_empty_hint
        )
        RuiheEmptyUi.fillSteps(
            view.findViewById(R.id.ll_family_empty_steps),
            layoutInflater,
            listOf(
                R.string.ruihe_step_add_pet to R.string.ruihe_step_add_pet_desc,
                R.string.ruihe_step_write_diary to R.string.ruihe_step_write_diary_desc,
                R.string.ruihe_step_milestone to R.string.ruihe_step_milestone_desc,
            )
        )
        RuiheEmptyUi.renderGhostWeekBars(view.findViewById(R.id.ll_family_ghost_week), layoutInflater)
    }

    /**
     * Whether the comparison card's per-pet stage lines are open; it survives refreshes because
     * refreshCompare reapplies it.
     */
    private var compareExpanded = false
    private lateinit var chipList: RecyclerView

    /**
     * Reloading on every resume rereads the stores, so data changed while this tab was hidden
     * shows up when it returns.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * Full redraw path. With no pets it shows only the empty state and returns before any member,
     * stats, bounty or board work; otherwise it rebuilds every section in the order below.
     */
    fun refresh() {
        val pets = DiaryPetStore.getPets()
        // The current pet comes from PetContext and may be null even when pets exist, in which
        // case only the stats section is skipped.
        val cur = PetContext.currentPet()
        val petId = cur?.id
        if (pets.isEmpty()) {
            emptyView.isVisible = true
            contentView.isVisible = false
            chipList.isVisible = false
            return
        }
        emptyView.isVisible = false
        contentView.isVisible = true
        chipList.isVisible = true
        refreshMembers()
        // Milestones are ensured first because refreshStats then reads milestone progress and the
        // next undone milestone.
        petId?.let { id ->
            DiaryPetStore.getPet(id)?.let { DiaryPetStore.ensureMilestonesForPet(it) }
            refreshStats(id)
        }
        // The comparison, bounty and board sections don't depend on the current pet, so they run
        // even when petId is null.
        refreshCompare()
        refreshBountyCard()
        refreshRotation()
    }

    private fun refreshBountyCard() {
        // Cleared first so repeated refreshes replace the card's row instead of stacking new ones.
        bountyCardContainer.removeAllViews()
        val open = FyBountyStore.openCount()
        val active = FyBountyStore.activeCount()
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val textColumn = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        textColumn.addView(TextView(requireContext()).apply {
            text = getString(R.string.fy_home_bounty_title)
            setTextColor(resources.getColor(R.color.fy_ink, null))
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
        })
        textColumn.addView(TextView(requireContext()).apply {
            // The counts line appears only when at least one bounty is active; with zero active
            // the static subtitle shows even if some are open, e.g. open 3 and active 0 still
            // gives the subtitle.
            text = if (active > 0) "当前 $open 个待认领 · 共 $active 个进行中协作"
            else getString(R.string.fy_home_bounty_sub)
            setTextColor(resources.getColor(R.color.fy_ink_soft, null))
            textSize = 12f
            setPadding(0, 4, 0, 0)
        })
        // The action pill has no listener of its own; because it isn't clickable, its taps pass to
        // the container listener set below.
        val btn = TextView(requireContext()).apply {
            text = getString(R.string.fy_home_bounty_action)
            setTextColor(resources.getColor(R.color.white, null))
            textSize = 12f
            setTypeface(null, Typeface.BOLD)
            background = resources.getDrawable(R.drawable.fy_bg_pill_button, null)
            // Padding of 14 dp horizontally and 8 dp vertically, converted to pixels.
            val h = (14 * resources.displayMetrics.density).toInt()
            val v = (8 * resources.displayMetrics.density).toInt()
            setPadding(h, v, h, v)
        }
        row.addView(textColumn)
        row.addView(btn)
        bountyCardContainer.addView(row)
        // The whole card opens the bounty board; each refresh sets the listener again, replacing
        // the earlier one.
        bountyCardContainer.setOnClickListener {
            BountyBoardActivity.start(requireContext())
        }
    }

    fun refreshMembers() {
        // Called before the list is read, so members() sees any default member the store creates.
        FamilyStore.ensureDefaultMember()
        val members = FamilyStore.members()
        val statuses = members.associate { it.id to FamilyStore.memberStatus(it.id) }
        // Falls back to the first member when nothing is selected or the selected member is gone;
        // with an empty list the selection becomes null.
        if (selectedMemberId == null || members.none { it.id == selectedMemberId }) {
            selectedMemberId = members.firstOrNull()?.id
        }
        memberAdapter.submit(members, selectedMemberId, statuses)
    }

    /**
     * Rebuilds the board from scratch: a header with the title and two mode chips, then the body
     * for the current mode.
     */
    fun refreshRotation() {
        rotationContainer.removeAllViews()
        // Clears the container-level listener, so after each rebuild only the child rows and links
        // added below respond to taps.
        rotationContainer.setOnClickListener(null)
        val density = resources.displayMetrics.density
        val header = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(TextView(requireContext()).apply {
            text = "家庭协作公告板"
            setTextColor(resources.getColor(R.color.fy_ink, null))
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        val px = (10 * density).toInt()
        val py = (5 * density).toInt()
        val byMember = TextView(requireContext()).apply {
            text = getString(R.string.fy_home_view_by_member)
            textSize = 11f
            setPadding(px, py, px, py)
            background = resources.getDrawable(R.drawable.bg_category_chip, null)
            // isSelected drives both the chip background and the color state list, and since
            // collabMode holds one value, exactly one chip looks active.
            isSelected = collabMode == CollabViewMode.BY_MEMBER
            setTextColor(resources.getColorStateList(R.color.category_chip_text, null))
            // Switching mode reruns refreshRotation, which rebuilds this header as well, so the
            // selection styling follows the new mode.
            setOnClickListener { collabMode = CollabViewMode.BY_MEMBER; refreshRotation() }
        }
        val byPet = TextView(requireContext()).apply {
            text = getString(R.string.fy_home_view_by_pet)
            textSize = 11f
            setPadding(px, py, px, py)
            background = resources.getDrawable(R.drawable.bg_category_chip, null)
            isSelected = collabMode == CollabViewMode.BY_PET
            setTextColor(resources.getColorStateList(R.color.category_chip_text, null))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = (6 * density).toInt()
            }
            setOnClickListener { collabMode = CollabViewMode.BY_PET; refreshRotation() }
        }
        header.addView(byMember)
        header.addView(byPet)
        rotationContainer.addView(header)

        when (collabMode) {
            CollabViewMode.BY_MEMBER -> renderMemberCollabView(density)
            CollabViewMode.BY_PET -> renderPetCollabView(density)
        }
    }

    /**
     * Lists today's rotation tasks with their assignee and done state, then a toggle row, then the
     * per-weekday schedule when it is expanded.
     */
    private fun renderMemberCollabView(density: Float) {
        val members = FamilyStore.members()
        val todayTasks = FamilyStore.todayAllRotation()
        // With no tasks today, one hint row replaces the list, and tapping it opens the rotation
        // sheet.
        if (todayTasks.isEmpty()) {
            rotationContainer.addView(TextView(requireContext()).apply {
                text = "暂无今日轮值排班，点击这里自动生成或调整"
                setTextColor(resources.getColor(R.color.fy_ink_soft, null))
                textSize = 13f
                setPadding(0, (10 * density).toInt(), 0, (4 * density).toInt())
                setOnClickListener { RotationBoardSheet.show(parentFragmentManager) { refreshRotation() } }
            })
        } else {
            todayTasks.forEach { task ->
                val member = members.find { it.id == task.memberId }
                val todayDone = FamilyStore.isTaskDoneToday(task.id)
                val isMine = task.memberId == selectedMemberId
                rotationContainer.addView(TextView(requireContext()).apply {
                    text = "${FamilyStore.TASK_LABELS[task.taskType]} · ${member?.name ?: "未分配"} ${if (todayDone) "✓ 已完成" else "· 点击打卡"}"
                    // Color priority: done today comes first, then tasks of the selected member,
                    // then everything else.
                    setTextColor(resources.getColor(
                        if (todayDone) R.color.fy_accent_mint else if (isMine) R.color.brand_primary else R.color.fy_ink_soft, null))
                    textSize = 13f
                    setPadding(0, (7 * density).toInt(), 0, (7 * density).toInt())
                    setOnClickListener {
                        // Only an unfinished task can be checked off, and completion is recorded
                        // for the task's assigned member, not the selected one. Member chips are
                        // redrawn too, so their statuses are read from the store again.
                        if (!todayDone) { FamilyStore.completeRotation(task.id, task.memberId); refreshRotation(); refreshMembers() }
                    }
                })
            }
        }
        val toggleRow = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, (8 * density).toInt(), 0, 0)
        }
        // The text switches between the collapse and expand strings; a tap flips the flag and
        // rebuilds the whole board.
        val scheduleToggle = TextView(requireContext()).apply {
            text = if (weekScheduleExpanded) getString(R.string.fy_home_week_schedule_collapse) else getString(R.string.fy_home_week_schedule_expand)
            setTextColor(resources.getColor(R.color.brand_primary, null))
            textSize = 12f
            setTypeface(null, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            setOnClickListener { weekScheduleExpanded = !weekScheduleExpanded; refreshRotation() }
        }
        toggleRow.addView(scheduleToggle)
        toggleRow.addView(TextView(requireContext()).apply {
            text = getString(R.string.fy_rotation_edit)
            setTextColor(resources.getColor(R.color.fy_ink_soft, null))
            textSize = 12f
            setOnClickListener { RotationBoardSheet.show(parentFragmentManager) { refreshRotation() } }
        })
        rotationContainer.addView(toggleRow)
        if (weekScheduleExpanded) {
            rotationContainer.addView(TextView(requireContext()).apply {
                text = getString(R.string.fy_home_swap_hint)
                setTextColor(resources.getColor(R.color.fy_ink_soft, null))
                textSize = 11f
                setPadding(0, (6 * density).toInt(), 0, (4 * density).toInt())
            })
            // Weekday numbers 1 to 7 index this list at wd - 1, so weekday 1 takes the first
            // label.
            val weekdayLabels = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
            (1..7).forEach { wd ->
                val dayTasks = FamilyStore.rotationForWeekday(wd)
                // Days without tasks get neither a heading nor a chip row.
                if (dayTasks.isEmpty()) return@forEach
                rotationContainer.addView(TextView(requireContext()).apply {
                    text = weekdayLabels[wd - 1]
                    setTextColor(resources.getColor(R.color.fy_ink, null))
                    textSize = 12f
                    setTypeface(null, Typeface.BOLD)
                    setPadding(0, (6 * density).toInt(), 0, (2 * density).toInt())
                })
                val row = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL }
                dayTasks.forEach { t ->
                    val mem = members.find { it.id == t.memberId }?.name ?: "未定"
                    row.addView(TextView(requireContext()).apply {
                        text = "${FamilyStore.TASK_LABELS[t.taskType]}:$mem"
                        textSize = 11f
                        setTextColor(resources.getColor(R.color.fy_ink, null))
                        background = resources.getDrawable(R.drawable.fy_bg_tag_soft, null)
                        setPadding((8 * density).toInt(), (4 * density).toInt(),
                            (8 * density).toInt(), (4 * density).toInt())
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            marginEnd = (6 * density).toInt()
                        }
                        // A missing task label is passed to the dialog title as an empty string.
                        setOnClickListener { showSwapMemberDialog(weekdayLabels[wd - 1], t.id, FamilyStore.TASK_LABELS[t.taskType] ?: "") }
                    })
                }
                // Wrapped in a scroll view so a day with many chips scrolls sideways instead of
                // squeezing them.
                rotationContainer.addView(HorizontalScrollView(requireContext()).apply {
                    isHorizontalScrollBarEnabled = false; addView(row)
                })
            }
        }
    }

    /**
     * Offers every family member as the new assignee for one scheduled task.
     */
    private fun showSwapMemberDialog(dayLabel: String, taskId: String, taskLabel: String) {
        val members = FamilyStore.members()
        // With no members there is nothing to choose, so no dialog appears.
        if (members.isEmpty()) return
        // Item positions follow the members list, so the which index below picks the member
        // directly.
        val names = members.map { "${it.name}（${it.relation}）" }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.fy_home_swap_dialog_title, "$dayLabel · $taskLabel"))
            .setItems(names) { _, which ->
                val member = members[which]
                // The local swap is applied only inside the sync callback, after a receipt
                // arrives. Then the toast shows the receipt's syncId, and both the board and the
                // chips are redrawn.
                FyMockSyncClient.syncRotationSwap(taskId, member.id) { receipt ->
                    FamilyStore.swapRotationMember(taskId, member.id)
                    Toast.makeText(requireContext(), getString(R.string.fy_home_swap_done, member.name, receipt.syncId), Toast.LENGTH_SHORT).show()
                    refreshRotation(); refreshMembers()
                }
            }
            .setNegativeButton(R.string.fy_confirm_cancel, null).show()
    }

    /**
     * Draws one row per pet, with name and species, today's note count, latest mood, pending
     * bounty count and a quick write link.
     */
    private fun renderPetCollabView(density: Float) {
        DiaryPetStore.getPets().forEach { pet ->
            val count = DiaryPetStore.todayNoteCount(pet.id)
            val mood = DiaryPetStore.latestMoodToday(pet.id) ?: "暂无记录"
            // Every bounty for this pet counts as pending unless its status is exactly
            // COMPLETED.
            val bounties = FyBountyStore.allTasks().count { it.petId == pet.id && it.status != FyBountyStatus.COMPLETED }
            rotationContainer.addView(LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
                // Tapping a row switches the current pet and reloads only the stats section; the
                // board is left as it is.
                setOnClickListener { PetContext.currentPetId = pet.id; refreshStats(pet.id) }
                addView(LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    addView(TextView(requireContext()).apply {
                        text = "${pet.name}（${pet.species}）"
                        setTextColor(resources.getColor(R.color.fy_ink, null))
                        textSize = 14f
                        setTypeface(null, Typeface.BOLD)
                    })
                    addView(TextView(requireContext()).apply {
                        text = "今日日记 $count 条 · 心情：$mood · 待办悬赏 $bounties"
                        setTextColor(resources.getColor(R.color.fy_ink_soft, null))
                        textSize = 12f
                    })
                })
                addView(TextView(requireContext()).apply {
                    text = "记一笔"; textSize = 12f
                    setTextColor(resources.getColor(R.color.brand_primary, null))
                    background = resources.getDrawable(R.drawable.fy_bg_tag_soft, null)
                    setPadding((10 * density).toInt(), (5 * density).toInt(), (10 * density).toInt(), (5 * density).toInt())
                    // The write link opens the note sheet for this row's pet, whatever pet is
                    // current, and then runs a full refresh.
                    setOnClickListener { WriteNoteSheet.show(parentFragmentManager, pet.id) { refresh() } }
                })
            })
        }
    }

    /**
     * Fills every per-pet section of the dashboard. If the id no longer resolves to a pet, it
     * returns with no changes, leaving the previous text in place.
     */
    private fun refreshStats(petId: String) {
        val pet = DiaryPetStore.getPet(petId) ?: return
        val stage = PrefabCatalog.lifeStage(pet)
        stageTitle.text = getString(R.string.family_stage_fmt, pet.name, stage)
        // Age is computed from the birthday when it is positive, otherwise from the home date; if
        // the catalog returns null, the label falls back to days at home.
        humanAge.text = PrefabCatalog.humanAgeLabel(pet.species, pet.birthdayMillis.takeIf { it > 0L } ?: pet.homeDate)
            ?: getString(R.string.family_days_at_home_fmt, daysAtHome(pet))
        // Breed tips, when the breed is found and has them, replace the generic stage tips, and
        // each tip becomes a bullet line.
        val breedTips = BreedCatalog.get(pet.breedId)?.homeTips
        stageTips.text = (breedTips ?: PrefabCatalog.stageTips(pet.species, stage))
            .joinToString("\n") { "· $it" }

        val goal = DiaryPetStore.growthGoalProgress(petId)
        growthGoalHome.text = getString(R.string.growth_goal_fmt, goal.first, goal.second)

        val ms = DiaryPetStore.milestoneProgress(petId)
        milestoneHome.text = getString(R.string.milestone_home_progress, ms.first, ms.second)

        val next = DiaryPetStore.nextUndoneMilestone(petId)
        // When no undone milestone is left, the all-done string replaces the next title.
        milestoneNext.text = if (next != null) {
            getString(R.string.milestone_home_next, next.title)
        } else {
            getString(R.string.milestone_all_done)
        }

        val tc = DiaryPetStore.todayNoteCount(petId)
        todayCount.text = getString(R.string.family_today_count_fmt, tc)
        val tm = DiaryPetStore.latestMoodToday(petId)
        todayMood.text = if (tm != null) getString(R.string.family_today_mood_fmt, tm)
        else getString(R.string.family_today_mood_none)

        renderWeekBars(petId)
        val topMood = DiaryPetStore.topMoodThisWeek(petId)
        val topScene = DiaryPetStore.topSceneThisWeek(petId)
        // The four branches cover both values, neither, mood only and scene only; the else branch
        // is reached only when topMood is null and topScene is not.
        weekInsight.text = when {
            topMood == null && topScene == null -> getString(R.string.family_week_insight_none)
            topMood != null && topScene != null -> getString(R.string.family_week_insight_fmt, topMood, topScene)
            topMood != null -> getString(R.string.family_week_insight_mood_only, topMood)
            else -> getString(R.string.family_week_insight_scene_only, topScene)
        }
    }

    /**
     * Draws one bar per day from weekDayStats, scaled against the busiest day.
     */
    private fun renderWeekBars(petId: String) {
        weekBars.removeAllViews()
        val dayStats = DiaryPetStore.weekDayStats(petId)
        // maxOfOrNull gives null for an empty list, and coerceAtLeast keeps the divisor at 1 when
        // every count is zero, so the height formula never divides by zero.
        val maxCount = dayStats.maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1
        val density = resources.displayMetrics.density
        dayStats.forEach { ds ->
            val bar = layoutInflater.inflate(R.layout.item_week_bar, weekBars, false)
            val label = bar.findViewById<TextView>(R.id.tv_week_bar_label)
            val count = bar.findViewById<TextView>(R.id.tv_week_bar_count)
            val fill = bar.findViewById<View>(R.id.view_week_bar)
            label.text = ds.weekdayLabel
            count.text = ds.count.toString()
            // Heights run from a 12 dp floor up to 68 dp: with maxCount 4, a count of 2 gives 12 +
            // 56 * 2 / 4 = 40 dp, and a count of 0 gives 12 dp.
            val heightDp = (12 + (56f * ds.count / maxCount)).toInt()
            fill.layoutParams.height = (heightDp * density).toInt()
            // Empty days stay visible as faded stubs.
            fill.alpha = if (ds.count > 0) 1f else 0.25f
            // The bar's position in dayStats picks the matching entry from weekDayMillisOffsets;
            // getOrNull leaves the bar untappable when that list is shorter.
            val millis = DiaryPetStore.weekDayMillisOffsets().getOrNull(dayStats.indexOf(ds))
            // Only days that have notes open the day sheet.
            if (millis != null && ds.count > 0) {
                bar.setOnClickListener {
                    DayNotesSheet.show(parentFragmentManager, petId, millis) { refresh() }
                }
            }
            weekBars.addView(bar)
        }
    }

    /**
     * Compares only the first two pets in store order; with fewer than two pets the card is
     * hidden.
     */
    private fun refreshCompare() {
        val pets = DiaryPetStore.getPets()
        if (pets.size < 2) {
            compareCard.isVisible = false
            return
        }
        compareCard.isVisible = true
        val a = pets[0]
        val b = pets[1]
        val ca = DiaryPetStore.monthNoteCount(a.id)
        val cb = DiaryPetStore.monthNoteCount(b.id)
        // A missing mood shows as a dash, and the milestone figure uses only the first component
        // of the progress value.
        val ma = DiaryPetStore.topMoodInMonth(a.id) ?: "—"
        val mb = DiaryPetStore.topMoodInMonth(b.id) ?: "—"
        val pa = DiaryPetStore.milestoneProgress(a.id).first
        val pb = DiaryPetStore.milestoneProgress(b.id).first
        compareSummary.text = getString(
            R.string.compare_card_body, a.name, ca, ma, pa, b.name, cb, mb, pb
        )
        val sa = PrefabCatalog.lifeStage(a)
        val sb = PrefabCatalog.lifeStage(b)
        val wa = formatWeight(DiaryPetStore.latestWeightKg(a.id))
        val wb = formatWeight(DiaryPetStore.latestWeightKg(b.id))
        compareStageDetail.text = listOf(
            getString(R.string.compare_stage_line, a.name, sa, wa),
            getString(R.string.compare_stage_line, b.name, sb, wb)
        ).joinToString("\n")
        // Reapplies the expansion flag so a rebuilt card keeps the state the user left it in.
        compareStageDetail.isVisible = compareExpanded
    }

    private fun formatWeight(kg: Float?): String {
        // Null means no weight is recorded, which gets its own string instead of a number.
        return if (kg != null) getString(R.string.pet_weight_kg_fmt, kg)
        else getString(R.string.compare_weight_none)
    }

    /**
     * Counts whole days between now and the home date, truncated, so 36 hours gives 1; a home date
     * in the future gives 0 instead of a negative count.
     */
    private fun daysAtHome(pet: DiaryPet): Long {
        val diff = System.currentTimeMillis() - pet.homeDate
        return (diff / (1000L * 60 * 60 * 24)).coerceAtLeast(0L)
    }
}
