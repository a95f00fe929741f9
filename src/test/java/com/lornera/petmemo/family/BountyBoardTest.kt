/*
 * Robolectric tests for the family bounty board: a task is published, claimed, given feedback and
 * accepted, steps taken out of order are refused, and acceptance writes one diary note. Each
 * helper reads through the shared field a, so the board activity must be built before they run.
 * The helpers idle the main looper after each click so that posted and delayed work lands before
 * assertions. The lazy fields create the pet and members only on first touch, so each test decides
 * whether they exist before an activity reads the stores.
 */
package com.lornera.petmemo.family

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.FamilyMember
import com.lornera.petmemo.data.mock.FyMockSyncClient
import com.lornera.petmemo.ui.bounty.BountyBoardActivity
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.onboarding.OnboardingPrefs
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.FamilyStore
import com.lornera.petmemo.util.FyBountyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The tall screen qualifier keeps enough RecyclerView rows attached for row(1) and the two-row
 * list checks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class BountyBoardTest {
    private lateinit var a: BountyBoardActivity
    /**
     * Touching pet adds the pet to DiaryPetStore; tests reach it before launching screens that
     * list it.
     */
    private val pet by lazy { DiaryPetStore.addPet("豆包", "猫") }
    private val me by lazy { FamilyStore.ensureDefaultMember().id }
    /**
     * Touching jie registers this member with FamilyStore as a side effect; the value kept is only
     * the member id.
     */
    private val jie by lazy { FamilyMember("jie", "阿杰", "家人", "fy_member_2", "EDIT").also { FamilyStore.addMember(it) }.id }

    /**
     * idleFor advances the paused main looper by ms and runs every task due by then; with 0 it
     * runs only tasks due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun tap(v: View, ms: Long = 0) { v.performClick(); idle(ms) }
    private fun txt(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Every direct child of the group is cast to TextView, so a child of any other type fails with
     * ClassCastException.
     */
    private fun chips(v: View, id: Int) = v.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }
    /**
     * first throws NoSuchElementException when no chip has exactly this text.
     */
    private fun chip(v: View, id: Int, t: String) = chips(v, id).first { it.text == t }
    /**
     * getChildAt returns only rows currently attached to the RecyclerView, by on-screen position.
     */
    private fun row(i: Int = 0): View = a.findViewById<RecyclerView>(R.id.rv_bounty_list).getChildAt(i)
    /**
     * The 500 ms default lets delayed work after a board action finish before the banner or store
     * is checked.
     */
    private fun act(ms: Long = 500) = tap(row().findViewById(R.id.btn_bounty_action), ms)
    private fun banner() = txt(a.window.decorView, R.id.tv_bounty_sync_banner)
    /**
     * Entry 0 of recentReceipts is taken as the sync id of the latest step.
     */
    private fun receipt() = FyMockSyncClient.recentReceipts()[0].syncId
    private fun task() = FyBountyStore.allTasks()[0]
    /**
     * The !! calls require the create sheet to be showing; after dismiss this lookup fails.
     */
    private fun sheet() = (a.supportFragmentManager.findFragmentByTag("create_bounty_sheet") as DialogFragment).dialog!!.window!!.decorView
    /**
     * me and jie are read only for their side effects, so both members exist before the board
     * builds its actor chips.
     */
    private fun board() { me; jie; a = Robolectric.buildActivity(BountyBoardActivity::class.java).setup().get() }
    /**
     * Tapping the action on an in-progress row is expected to open an AlertDialog whose view is an
     * EditText; confirming it submits the feedback text.
     */
    private fun submit(text: String) {
        act(0)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        (shadowOf(d).view as EditText).setText(text)
        tap(d.getButton(DialogInterface.BUTTON_POSITIVE), 500)
    }

    @Test
    fun createClaimSubmitAcceptAndRank() {
        // The pet must exist before MainActivity starts so the board's sample tasks name 豆包, as
        // checked below.
        pet
        OnboardingPrefs.markCompleted()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(main.findViewById(R.id.tab_family))
        // jie is added after MainActivity starts but before the board is built, and still appears
        // as an actor chip.
        jie
        val label = main.getString(R.string.fy_bounty_title)
        // Child 3 of content_root is taken as the family tab's entry host; the bounty entry is
        // chosen by its label text.
        val host = main.findViewById<ViewGroup>(R.id.content_root).getChildAt(3) as ViewGroup
        tap((0 until host.childCount).map { host.getChildAt(it) }.first { txt(it, R.id.tv_entry_label) == label })
        // The board is built from the intent MainActivity started, so any extras it carries reach
        // the board.
        val i = shadowOf(main).nextStartedActivity
        a = Robolectric.buildActivity(BountyBoardActivity::class.java, i).setup().get()
        val root = a.window.decorView
        assertEquals(listOf("我(主人)" to true, "阿杰(家人)" to false), chips(root, R.id.ll_actor_chips).map { it.text.toString() to it.isSelected })
        tap(chip(root, R.id.ll_actor_chips, "阿杰(家人)"))
        assertTrue(chip(root, R.id.ll_actor_chips, "阿杰(家人)").isSelected)
        assertEquals(listOf("帮 豆包 遛弯", "帮 豆包 喂食"), (0..1).map { txt(row(it), R.id.tv_bounty_item_title) })

        // Fields set here are checked again after dismiss and reopen, proving the sheet keeps an
        // unsent draft.
        tap(root.findViewById(R.id.btn_bounty_create))
        tap(chip(sheet(), R.id.ll_bounty_type_chips, "洗澡"))
        tap(chip(sheet(), R.id.ll_bounty_point_chips, "50分"))
        tap(chip(sheet(), R.id.ll_bounty_deadline_chips, "明天上午"))
        sheet().findViewById<EditText>(R.id.et_bounty_detail).setText("洗完吹干")
        (a.supportFragmentManager.findFragmentByTag("create_bounty_sheet") as DialogFragment).dismiss()
        idle()
        tap(root.findViewById(R.id.btn_bounty_create))
        assertEquals(View.VISIBLE, sheet().findViewById<View>(R.id.tv_bounty_draft_hint).visibility)
        assertEquals("洗完吹干", txt(sheet(), R.id.et_bounty_detail))
        assertTrue(chip(sheet(), R.id.ll_bounty_type_chips, "洗澡").isSelected)
        // Publishing happens while jie is the selected actor, so jie is recorded as the task's
        // creator.
        tap(sheet().findViewById(R.id.btn_bounty_submit_create), 500)
        assertEquals(a.getString(R.string.fy_bounty_published_fmt, receipt()), banner())
        assertEquals(listOf("帮 豆包 洗澡", "洗完吹干", 50, "明天上午", jie, receipt()),
            task().run { listOf(title, detail, points, deadlineLabel, creatorMemberId, syncId) })
        // A successful publish clears the saved create draft.
        assertFalse(FyMockSyncClient.hasDraft("bounty_create"))
        assertEquals("帮 豆包 洗澡", txt(row(), R.id.tv_bounty_item_title))

        // Claiming as jie moves the task to IN_PROGRESS with jie as assignee and stores the new
        // sync id.
        act()
        assertEquals("接单已同步 · ${receipt()}", banner())
        assertEquals(listOf("IN_PROGRESS", jie, receipt()), task().run { listOf(status, assigneeMemberId, syncId) })
        submit("洗好了")
        assertEquals(listOf("PENDING_REVIEW", "洗好了", receipt()), task().run { listOf(status, feedbackNote, syncId) })
        assertEquals("执行反馈：洗好了", txt(row(), R.id.tv_bounty_feedback))
        // A third tap on the same button accepts the task, since its status is now PENDING_REVIEW.
        act()
        assertEquals(a.getString(R.string.fy_bounty_accepted_fmt, receipt()), banner())
        assertEquals("COMPLETED", task().status)
        assertEquals(View.GONE, row().findViewById<View>(R.id.btn_bounty_action).visibility)
        // single() also checks that acceptance wrote exactly one diary note for the pet.
        val note = DiaryPetStore.getNotesForPet(pet.id).single()
        assertTrue(note.content.startsWith("【悬赏交接完成】帮 豆包 洗澡"))
        assertEquals("洗澡", note.scene)

        // Ranking for jie: one task finished out of one this month gives 100% and the task's 50
        // points; the owner follows in row 1.
        tap(root.findViewById(R.id.tab_bounty_rank))
        assertEquals(listOf("阿杰 · 家人", "本月完成 1 / 1 单 · 完成率 100%", "50 分"),
            listOf(R.id.tv_rank_name, R.id.tv_rank_stats, R.id.tv_rank_points).map { txt(row(), it) })
        assertEquals("我 · 主人", txt(row(1), R.id.tv_rank_name))
    }

    @Test
    fun stepsOutOfOrderAreRefused() {
        // Each successful store step records its own sync id, and a refused step leaves the task's
        // fields as they were.
        val t = FyBountyStore.createTask(me, pet.id, "遛弯", "", 10, "明天上午", "S0")
        assertFalse(FyBountyStore.submitFeedback(t.id, "x", "S1"))
        assertNull(FyBountyStore.acceptAndComplete(t.id, "S1"))
        assertTrue(FyBountyStore.claimTask(t.id, me, "S1"))
        assertFalse(FyBountyStore.claimTask(t.id, jie, "S2"))
        assertNull(FyBountyStore.acceptAndComplete(t.id, "S2"))
        board()
        // Selecting jie while the task belongs to me turns the action into a hint, and a tap shows
        // a toast instead of the feedback dialog.
        tap(chip(a.window.decorView, R.id.ll_actor_chips, "阿杰(家人)"))
        assertEquals("由 我 执行中（切换身份可提交）", txt(row(), R.id.btn_bounty_action))
        act(0)
        assertEquals("请切换顶部操作身份为 我 后提交反馈", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(listOf("IN_PROGRESS", me, "S1"), task().run { listOf(status, assigneeMemberId, syncId) })
        assertTrue(FyBountyStore.submitFeedback(t.id, "x", "S3"))
        // Feedback is accepted only once; after that the task has moved on to review.
        assertFalse(FyBountyStore.submitFeedback(t.id, "y", "S4"))
        assertNotNull(FyBountyStore.acceptAndComplete(t.id, "S5"))
        assertFalse(FyBountyStore.claimTask(t.id, jie, "S6"))
        assertFalse(FyBountyStore.submitFeedback(t.id, "z", "S6"))
        // The sync id S5 comes from the last successful step; the refused S6 calls change nothing.
        assertEquals(listOf("COMPLETED", "x", "S5"), task().run { listOf(status, feedbackNote, syncId) })
    }

    @Test
    fun acceptAddsExactlyOneNote() {
        val t = FyBountyStore.createTask(me, pet.id, "喂药", "", 30, "明天上午", "S0")
        FyBountyStore.claimTask(t.id, jie, "S1")
        // Blank feedback is allowed, and the note later uses the default text checked below.
        FyBountyStore.submitFeedback(t.id, " ", "S2")
        board()
        val btn = row().findViewById<View>(R.id.btn_bounty_action)
        // Two clicks before idling must still produce a single note and a single completion.
        btn.performClick()
        btn.performClick()
        idle(500)
        val note = DiaryPetStore.getNotesForPet(pet.id).single()
        // Task type 喂药 is expected to give the note the scene 看病.
        assertEquals("看病", note.scene)
        assertTrue(note.content.contains("（参与人：我 委托 / 阿杰 完成，+30 积分）。反馈：已完成照护，状态良好！"))
        assertNull(FyBountyStore.acceptAndComplete(t.id, "S3"))
        val gone = DiaryPetStore.addPet("团子", "狗")
        val t2 = FyBountyStore.createTask(me, gone.id, "遛弯", "", 10, "明天上午", "S4")
        FyBountyStore.claimTask(t2.id, me, "S5")
        FyBountyStore.submitFeedback(t2.id, "", "S6")
        // The pet is deleted before acceptance: the task still completes, but no note is added, so
        // the total stays 1.
        DiaryPetStore.deletePet(gone.id)
        assertEquals("COMPLETED", FyBountyStore.acceptAndComplete(t2.id, "S7")!!.status)
        assertEquals(1, DiaryPetStore.getNotes().size)
    }
}
