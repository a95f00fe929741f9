/*
 * Runs a family bounty board where the acting member publishes, claims, reports on and accepts
 * pet-care tasks, with a second tab showing a monthly leaderboard. The activity holds two pieces
 * of state, the acting member id and the chosen tab, and every change to either ends in
 * refreshList, which reads FyBountyStore again and installs a new adapter. Each task action first
 * calls FyMockSyncClient. Only in that call's callback, moved to the UI thread, does it write the
 * receipt's syncId into FyBountyStore, show the banner and refresh. A bottom sheet gathers choices
 * for a new task, keeps a draft and reports back through a callback.
 */
package com.lornera.petmemo.ui.bounty

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lornera.petmemo.R
import com.lornera.petmemo.data.FamilyMember
import com.lornera.petmemo.data.FyBountyDraft
import com.lornera.petmemo.data.FyBountyStatus
import com.lornera.petmemo.data.FyBountyTask
import com.lornera.petmemo.data.FyMemberContribution
import com.lornera.petmemo.data.mock.FyMockSyncClient
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.FamilyStore
import com.lornera.petmemo.util.FyBountyStore
import com.lornera.petmemo.util.SystemBars
import java.util.UUID

/**
 * The layout views are bound in onCreate, so the lateinit fields below must not be read before
 * setContentView and the findViewById calls there.
 */
class BountyBoardActivity : AppCompatActivity() {

    private lateinit var actorChips: LinearLayout
    private lateinit var tabHall: TextView
    private lateinit var tabRank: TextView
    private lateinit var syncBanner: TextView
    private lateinit var recycler: RecyclerView
    private lateinit var emptyView: TextView

    /**
     * Id of the member on whose behalf tasks are claimed and created. It is empty when FamilyStore
     * has no members, and only tapping an actor chip changes it afterwards.
     */
    private var activeMemberId = ""
    /**
     * False shows the task hall and true shows the leaderboard. refreshList reads this flag to
     * choose the adapter.
     */
    private var showRankTab = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this, lightStatusIcons = false)
        setContentView(R.layout.activity_bounty_board)
        SystemBars.applySystemBarInsets(findViewById(android.R.id.content), top = true, bottom = true)

        // ensureDefaultMember runs before members() is read, so the first member can become the
        // default actor.
        FamilyStore.ensureDefaultMember()
        val members = FamilyStore.members()
        activeMemberId = members.firstOrNull()?.id ?: ""

        actorChips = findViewById(R.id.ll_actor_chips)
        tabHall = findViewById(R.id.tab_bounty_hall)
        tabRank = findViewById(R.id.tab_bounty_rank)
        syncBanner = findViewById(R.id.tv_bounty_sync_banner)
        recycler = findViewById(R.id.rv_bounty_list)
        emptyView = findViewById(R.id.tv_bounty_empty)
        // The layout manager is set once here, before any adapter is installed, because
        // RecyclerView lays out no rows without one.
        recycler.layoutManager = LinearLayoutManager(this)

        findViewById<View>(R.id.btn_bounty_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_bounty_create).setOnClickListener {
            // A task must be tied to a pet, so with no pets the sheet is never opened and a toast
            // is shown instead.
            if (DiaryPetStore.getPets().isEmpty()) {
                Toast.makeText(this, "请先添加至少一只宠物后再发悬赏", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The sheet hands back its published message. The list is reloaded so the new task
            // appears, and then the message goes to the banner.
            CreateBountySheet.show(supportFragmentManager, activeMemberId) { message ->
                refreshList()
                showSyncBanner(message)
            }
        }

        tabHall.setOnClickListener {
            showRankTab = false
            refreshTabs()
        }
        tabRank.setOnClickListener {
            showRankTab = true
            refreshTabs()
        }

        // Chips are drawn before refreshTabs, so the default actor is already highlighted when the
        // first list appears.
        renderActorChips(members)
        refreshTabs()
    }

    /**
     * Rebuilds the whole chip row on each call and marks the chip whose id equals activeMemberId
     * as selected. Tapping a chip changes the actor, redraws the row with the same member list and
     * reloads tasks, so each task's action button reflects the new actor.
     */
    private fun renderActorChips(members: List<FamilyMember>) {
        actorChips.removeAllViews()
        members.forEach { member ->
            val chip = layoutInflater.inflate(R.layout.item_category_chip, actorChips, false) as TextView
            chip.text = "${member.name}(${member.relation})"
            chip.isSelected = member.id == activeMemberId
            chip.setOnClickListener {
                activeMemberId = member.id
                renderActorChips(members)
                refreshList()
            }
            actorChips.addView(chip)
        }
    }

    /**
     * Exactly one tab is highlighted, matching showRankTab, and the content is then reloaded.
     */
    private fun refreshTabs() {
        tabHall.isSelected = !showRankTab
        tabRank.isSelected = showRankTab
        refreshList()
    }

    /**
     * Each call reads the store again and replaces the adapter rather than updating the old one.
     * The empty view shows whenever the chosen list has no entries.
     */
    private fun refreshList() {
        if (showRankTab) {
            val ranks = FyBountyStore.monthlyLeaderboard()
            emptyView.visibility = if (ranks.isEmpty()) View.VISIBLE else View.GONE
            recycler.adapter = RankAdapter(ranks)
        } else {
            val tasks = FyBountyStore.allTasks()
            emptyView.visibility = if (tasks.isEmpty()) View.VISIBLE else View.GONE
            recycler.adapter = BountyAdapter(tasks)
        }
    }

    /**
     * Once shown, the banner stays visible, and later calls only replace its text. A null msg
     * leaves it visible with empty text.
     */
    private fun showSyncBanner(msg: String?) {
        syncBanner.text = msg
        syncBanner.visibility = View.VISIBLE
    }

    private inner class BountyAdapter(private val items: List<FyBountyTask>) :
        RecyclerView.Adapter<BountyAdapter.Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(layoutInflater.inflate(R.layout.item_bounty_task, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

        override fun getItemCount(): Int = items.size

        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            private val statusTv: TextView = v.findViewById(R.id.tv_bounty_status)
            private val pointsTv: TextView = v.findViewById(R.id.tv_bounty_points)
            private val deadlineTv: TextView = v.findViewById(R.id.tv_bounty_deadline)
            private val titleTv: TextView = v.findViewById(R.id.tv_bounty_item_title)
            private val detailTv: TextView = v.findViewById(R.id.tv_bounty_detail)
            private val actorsTv: TextView = v.findViewById(R.id.tv_bounty_actors)
            private val feedbackTv: TextView = v.findViewById(R.id.tv_bounty_feedback)
            private val actionBtn: TextView = v.findViewById(R.id.btn_bounty_action)

            fun bind(task: FyBountyTask) {
                // Members are read again on every bind, so names follow current FamilyStore data.
                // An unmatched creator id falls back to a generic label, while an unmatched or
                // null assignee id gives null.
                val members = FamilyStore.members()
                val creator = members.find { it.id == task.creatorMemberId }?.name ?: "家人"
                val assignee = task.assigneeMemberId?.let { id ->
                    members.find { it.id == id }?.name
                }

                statusTv.text = FyBountyStatus.label(task.status)
                pointsTv.text = "+${task.points} 积分"
                deadlineTv.text = task.deadlineLabel
                titleTv.text = task.title
                detailTv.text = task.detail

                // The assignee part is added only for a non-blank name, and the sync id only when
                // it is non-blank. An open task with no sync id therefore shows only its creator.
                actorsTv.text = buildString {
                    append("发起人：$creator")
                    if (!assignee.isNullOrBlank()) {
                        append("  →  接单人：$assignee")
                    }
                    if (task.syncId.isNotBlank()) {
                        append("  ·  ${task.syncId}")
                    }
                }

                // Visibility is set in both branches because holders are reused for different
                // tasks.
                if (task.feedbackNote.isNotBlank()) {
                    feedbackTv.visibility = View.VISIBLE
                    feedbackTv.text = "执行反馈：${task.feedbackNote}"
                } else {
                    feedbackTv.visibility = View.GONE
                }

                // Any other status hides the action button.
                when (task.status) {
                    // Claiming disables and relabels the button at once so repeated taps send no
                    // second request while the sync call is pending.
                    FyBountyStatus.OPEN -> {
                        actionBtn.visibility = View.VISIBLE
                        actionBtn.text = getString(R.string.fy_bounty_claim)
                        actionBtn.setOnClickListener {
                            actionBtn.isEnabled = false
                            actionBtn.text = "同步接单中..."
                            // The store is written only after the receipt arrives. runOnUiThread
                            // makes the store write and the view updates run on the main thread,
                            // whatever thread delivers the callback.
                            FyMockSyncClient.claimBounty(task.id, activeMemberId) { receipt ->
                                runOnUiThread {
                                    FyBountyStore.claimTask(task.id, activeMemberId, receipt.syncId)
                                    showSyncBanner("接单已同步 · ${receipt.syncId}")
                                    refreshList()
                                }
                            }
                        }
                    }
                    FyBountyStatus.IN_PROGRESS -> {
                        // Only the assignee is offered submission. When another member is acting
                        // and more than one member exists, the button names the worker and a tap
                        // shows a toast asking to switch actor. With a single member, anyone can
                        // submit. A null assignee also takes the first branch whenever there are
                        // several members.
                        if (task.assigneeMemberId != activeMemberId && members.size > 1) {
                            actionBtn.visibility = View.VISIBLE
                            actionBtn.text = "由 ${assignee ?: "接单人"} 执行中（切换身份可提交）"
                            actionBtn.setOnClickListener {
                                Toast.makeText(
                                    this@BountyBoardActivity,
                                    "请切换顶部操作身份为 ${assignee ?: "接单人"} 后提交反馈",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        } else {
                            actionBtn.visibility = View.VISIBLE
                            actionBtn.text = getString(R.string.fy_bounty_submit)
                            actionBtn.setOnClickListener {
                                showSubmitFeedbackDialog(task)
                            }
                        }
                    }
                    // Acceptance is not limited to any member. The button is locked while waiting,
                    // and the store marks the task complete using the receipt's syncId.
                    FyBountyStatus.PENDING_REVIEW -> {
                        actionBtn.visibility = View.VISIBLE
                        actionBtn.text = getString(R.string.fy_bounty_accept)
                        actionBtn.setOnClickListener {
                            actionBtn.isEnabled = false
                            actionBtn.text = "验收结单并生成日记中..."
                            FyMockSyncClient.acceptBounty(task.id) { receipt ->
                                runOnUiThread {
                                    FyBountyStore.acceptAndComplete(task.id, receipt.syncId)
                                    showSyncBanner(getString(R.string.fy_bounty_accepted_fmt, receipt.syncId))
                                    refreshList()
                                }
                            }
                        }
                    }
                    else -> {
                        actionBtn.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * The feedback text is read when the positive button is pressed, before the sync call starts.
     * Blank input is not rejected, so an empty string can reach submitFeedback.
     */
    private fun showSubmitFeedbackDialog(task: FyBountyTask) {
        val input = EditText(this)
        input.hint = "填写照护执行情况（如：已遛弯 20 分钟，便便正常）"
        // These padding values are raw pixels, not dp, so the visible spacing varies with screen
        // density.
        input.setPadding(40, 30, 40, 30)
        AlertDialog.Builder(this)
            .setTitle("提交执行反馈")
            .setView(input)
            .setPositiveButton("提交验收") { _, _ ->
                val feedback = input.text?.toString().orEmpty()
                FyMockSyncClient.submitBountyFeedback(task.id) { receipt ->
                    runOnUiThread {
                        FyBountyStore.submitFeedback(task.id, feedback, receipt.syncId)
                        showSyncBanner("反馈已同步 · ${receipt.syncId}")
                        refreshList()
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Rows keep the order that monthlyLeaderboard returns. The displayed rank is position plus
     * one, so the first entry shows 1.
     */
    private inner class RankAdapter(private val items: List<FyMemberContribution>) :
        RecyclerView.Adapter<RankAdapter.Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(layoutInflater.inflate(R.layout.item_bounty_rank, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) =
            holder.bind(items[position], position + 1)

        override fun getItemCount(): Int = items.size

        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            private val idxTv: TextView = v.findViewById(R.id.tv_rank_index)
            private val nameTv: TextView = v.findViewById(R.id.tv_rank_name)
            private val statsTv: TextView = v.findViewById(R.id.tv_rank_stats)
            private val pointsTv: TextView = v.findViewById(R.id.tv_rank_points)

            fun bind(item: FyMemberContribution, rank: Int) {
                idxTv.text = rank.toString()
                nameTv.text = "${item.member.name} · ${item.member.relation}"
                // completedCount, totalCount and completionRate are printed as given, with no
                // arithmetic done here.
                statsTv.text = "本月完成 ${item.completedCount} / ${item.totalCount} 单 · 完成率 ${item.completionRate}%"
                pointsTv.text = "${item.points} 分"
            }
        }
    }

    /**
     * The show helper sets creatorId and onPublished before the sheet is displayed. The draft and
     * submit code read them later.
     */
    class CreateBountySheet : BottomSheetDialogFragment() {

        var creatorId = ""
        var onPublished: ((String) -> Unit)? = null
        /**
         * These start as defaults: the first task type, 20 points and the first deadline option.
         * The pet id is filled in onViewCreated.
         */
        private var selectedPetId = ""
        private var selectedType = FyBountyStore.TASK_TYPES.first()
        private var selectedPoints = 20
        private var selectedDeadline = FyBountyStore.DEADLINE_OPTIONS.first()
        private lateinit var detailInput: EditText

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
        ): View = inflater.inflate(R.layout.sheet_create_bounty, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val pets = DiaryPetStore.getPets()
            // The first pet becomes the default, or an empty id when there are no pets, and an
            // empty id makes submit do nothing.
            selectedPetId = pets.firstOrNull()?.id.orEmpty()
            detailInput = view.findViewById(R.id.et_bounty_detail)
            val draftHint = view.findViewById<TextView>(R.id.tv_bounty_draft_hint)

            // Restore a saved draft, keeping only values that are still valid choices.
            FyMockSyncClient.loadDraft(DRAFT_KEY, FyBountyDraft::class.java)?.let { (draft, _) ->
                if (pets.any { it.id == draft.petId }) selectedPetId = draft.petId
                if (draft.taskType in FyBountyStore.TASK_TYPES) selectedType = draft.taskType
                if (draft.points in FyBountyStore.POINT_OPTIONS) selectedPoints = draft.points
                if (draft.deadlineLabel in FyBountyStore.DEADLINE_OPTIONS) {
                    selectedDeadline = draft.deadlineLabel
                }
                // The detail text is restored without any check. setText runs before the
                // TextWatcher is attached, so restoring a draft does not immediately save it
                // again.
                detailInput.setText(draft.detail)
                draftHint.visibility = View.VISIBLE
            }

            val petRow = view.findViewById<LinearLayout>(R.id.ll_bounty_pet_chips)
            val typeRow = view.findViewById<LinearLayout>(R.id.ll_bounty_type_chips)
            val pointRow = view.findViewById<LinearLayout>(R.id.ll_bounty_point_chips)
            val deadlineRow = view.findViewById<LinearLayout>(R.id.ll_bounty_deadline_chips)

            // Redraws all four rows. Each pick stores its value and redraws every row, so each row
            // has only the current choice highlighted. Points travel through the chip row as
            // strings: option 20 becomes value "20" and label "20分", and toInt turns the picked
            // "20" back into 20.
            fun renderAll() {
                buildChoiceRow(petRow, pets.map { it.id to it.name }, selectedPetId) { value ->
                    selectedPetId = value
                    renderAll()
                }
                buildChoiceRow(typeRow, FyBountyStore.TASK_TYPES.map { it to it }, selectedType) { value ->
                    selectedType = value
                    renderAll()
                }
                buildChoiceRow(
                    pointRow,
                    FyBountyStore.POINT_OPTIONS.map { it.toString() to "${it}分" },
                    selectedPoints.toString(),
                ) { value ->
                    selectedPoints = value.toInt()
                    renderAll()
                }
                buildChoiceRow(
                    deadlineRow,
                    FyBountyStore.DEADLINE_OPTIONS.map { it to it },
                    selectedDeadline,
                ) { value ->
                    selectedDeadline = value
                    renderAll()
                }
            }
            renderAll()

            // A draft is saved after every text edit. Chip picks do not save on their own, but
            // their current values go into the next save.
            detailInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    saveCurrentDraft()
                }
            })

            val submitBtn = view.findViewById<TextView>(R.id.btn_bounty_submit_create)
            submitBtn.setOnClickListener {
                // Publishing is silently refused when no pet is selected.
                if (selectedPetId.isBlank()) return@setOnClickListener
                // Disabling the button keeps a second tap from publishing the same task twice
                // while the sync call runs.
                submitBtn.isEnabled = false
                submitBtn.text = "模拟同步中..."
                // A new random UUID is made for each press and passed to publishBounty. The stored
                // task uses the syncId from the receipt instead.
                val syncId = UUID.randomUUID().toString()
                FyMockSyncClient.publishBounty(syncId, selectedType) { receipt ->
                    FyMockSyncClient.clearDraft(DRAFT_KEY)
                    // With the sheet detached, activity is null and the ?. call skips the store
                    // write, the callback and dismiss.
                    activity?.runOnUiThread {
                        // The detail text is read at this point, so it includes any edits made
                        // while the sync call was running.
                        FyBountyStore.createTask(
                            creatorId, selectedPetId, selectedType, detailInput.text?.toString().orEmpty(),
                            selectedPoints, selectedDeadline, receipt.syncId,
                        )
                        onPublished?.invoke(getString(R.string.fy_bounty_published_fmt, receipt.syncId))
                        dismiss()
                    }
                }
            }
        }

        /**
         * Snapshots all current choices and the detail text under DRAFT_KEY, replacing any earlier
         * draft saved under that key.
         */
        private fun saveCurrentDraft() {
            val detail = detailInput.text?.toString().orEmpty()
            FyMockSyncClient.saveDraft(
                DRAFT_KEY,
                FyBountyDraft(
                    creatorId,
                    selectedPetId,
                    selectedType,
                    detail,
                    selectedPoints,
                    selectedDeadline,
                ),
            )
        }

        /**
         * Each option is a (value, label) pair. The value is compared with selectedValue to set
         * the highlight and is passed to onPick, while the label is only displayed.
         */
        private fun buildChoiceRow(
            row: LinearLayout,
            options: List<Pair<String, String>>,
            selectedValue: String,
            onPick: (String) -> Unit,
        ) {
            row.removeAllViews()
            options.forEach { (value, label) ->
                val chip = layoutInflater.inflate(R.layout.item_category_chip, row, false) as TextView
                chip.text = label
                chip.isSelected = value == selectedValue
                chip.setOnClickListener { onPick(value) }
                row.addView(chip)
            }
        }

        companion object {
            /**
             * Every instance of this sheet shares one key, so there is at most one saved draft for
             * it.
             */
            private const val DRAFT_KEY = "bounty_create"

            /**
             * Creates a new sheet, sets its creator and callback, and shows it under a fixed tag.
             */
            fun show(
                fm: FragmentManager,
                creatorId: String,
                onPublished: (String) -> Unit,
            ) {
                CreateBountySheet().apply {
                    this.creatorId = creatorId
                    this.onPublished = onPublished
                }.show(fm, "create_bounty_sheet")
            }
        }
    }

    companion object {
        /**
         * Opens the board with an explicit intent that carries no extras, because the activity
         * takes all its data from the stores.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, BountyBoardActivity::class.java))
        }
    }
}
