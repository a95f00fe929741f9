/*
 * Drives the home tab of MainActivity under Robolectric, covering adding and editing pets, the
 * daily and weekly dashboard, the family rotation board and member chips, and the life-stage
 * rules. Each test seeds DiaryPetStore and FamilyStore first and then builds the activity through
 * home(), so the screen reads the seeded data when it is created. Store changes made afterwards
 * only appear after a click or a call to frag(a).refresh(). The helpers find views by id or by
 * text prefix, and they idle the main looper after every click so posted UI work runs before any
 * assertion. Colour checks draw a view into a bitmap and read pixels at computed points.
 */
package com.lornera.petmemo.home

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.DiaryPet
import com.lornera.petmemo.data.RotationTask
import com.lornera.petmemo.data.mock.FyMockSyncClient
import com.lornera.petmemo.ui.diary.AddPetDialog
import com.lornera.petmemo.ui.main.FamilyHomeFragment
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.onboarding.OnboardingPrefs
import com.lornera.petmemo.util.BreedCatalog
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.FamilyStore
import com.lornera.petmemo.util.MMKVStore
import com.lornera.petmemo.util.PetContext
import com.lornera.petmemo.util.PrefabCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/**
 * The fixed 360x640dp xhdpi screen gives a density of 2, so a 68dp bar is 136 px tall. Native
 * graphics mode makes drawing into a Bitmap produce real pixels for the colour checks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTabTest {
    /**
     * Milliseconds in one day, used to back-date home dates, birthdays and ages.
     */
    private val day = 86_400_000L

    /**
     * Runs every task already queued on the main looper without moving the clock forward; delayed
     * work needs idleFor instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Onboarding is marked complete before setup() takes the activity through create, start and
     * resume, so home() returns the main screen.
     */
    private fun home(): MainActivity {
        OnboardingPrefs.markCompleted()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    /**
     * The cast throws if no home fragment is attached under this tag.
     */
    private fun frag(a: MainActivity) = a.supportFragmentManager.findFragmentByTag("tag_home") as FamilyHomeFragment
    /**
     * Idling after the click lets listeners that post work finish before the next assertion.
     */
    private fun click(v: View) { v.performClick(); idle() }
    /**
     * Collects every TextView, including Button and EditText subclasses, depth-first in child
     * order, so first() and take(2) follow on-screen order.
     */
    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * Throws NoSuchElementException when no TextView text starts with the prefix, so a missing
     * label fails the test.
     */
    private fun tv(v: View, s: String) = texts(v).first { it.text.startsWith(s) }
    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * The rotation board is taken as the second child of the family content column.
     */
    private fun board(a: MainActivity) = a.findViewById<LinearLayout>(R.id.ll_family_content).getChildAt(1)
    /**
     * Returns null when no sheet with that tag is attached; the week-bar check relies on this to
     * prove that a tap opened nothing.
     */
    private fun sheet(a: MainActivity, tag: String) = a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    private fun save(d: Dialog, name: String?, species: String? = null) {
        // A null name or species leaves that field unchanged, so an edit dialog keeps its
        // prefilled value; the OK button is pressed either way.
        name?.let { d.findViewById<EditText>(R.id.et_pet_name).setText(it) }
        species?.let { d.findViewById<EditText>(R.id.et_pet_species).setText(it) }
        click(d.findViewById(R.id.btn_form_ok))
    }
    /**
     * Searches only the children the RecyclerView has currently laid out, matching a TextView by
     * exact text.
     */
    private fun chip(a: MainActivity, name: String): View {
        val rv = a.findViewById<RecyclerView>(R.id.rv_pet_chips)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { v -> texts(v).any { it.text == name } }
    }
    /**
     * Draws the whole item and samples the target view's vertical centre. The position adds the
     * view's parent offset, so the view must sit exactly one level below a direct child of item.
     * By default the sample is taken at the view's horizontal centre; with dx = 8 it is taken 8 px
     * right of the view's left edge.
     */
    private fun pixel(item: View, id: Int, dx: Int? = null): Int {
        val b = Bitmap.createBitmap(item.width, item.height, Bitmap.Config.ARGB_8888)
        item.draw(Canvas(b))
        val v = item.findViewById<View>(id); val wrap = v.parent as View
        return b.getPixel(wrap.left + v.left + (dx ?: (v.width / 2)), wrap.top + v.top + v.height / 2)
    }

    @Test
    fun addPetRefusesEmptyNameThenAddsAsCurrentAndEdits() {
        val a = home()
        // With no pets the empty state is shown, and its button opens the add dialog.
        assertTrue(a.findViewById<View>(R.id.ll_family_empty).isShown)
        click(a.findViewById(R.id.btn_add_pet_empty))
        val d = ShadowDialog.getLatestDialog()
        // A name made only of spaces is rejected: the expected result is the enter-a-name toast,
        // the dialog still open, and no pet stored.
        save(d, "  ")
        assertEquals("请输入名字", ShadowToast.getTextOfLatestToast())
        assertTrue(d.isShowing)
        assertTrue(DiaryPetStore.getPets().isEmpty())
        // A valid save closes the dialog and makes the new pet the current one, shown in the
        // juvenile stage.
        save(d, "豆包", "猫")
        assertFalse(d.isShowing)
        assertEquals("豆包 · 幼年阶段", text(a, R.id.tv_stage_title))

        click(a.findViewById(R.id.btn_add_pet_chip))
        save(ShadowDialog.getLatestDialog(), "旺财", "狗")
        val wang = DiaryPetStore.getPets().single { it.name == "旺财" }
        // The second pet also becomes the current pet, and with two pets the compare card appears.
        assertEquals(wang.id, PetContext.currentPetId)
        assertEquals("旺财 · 幼年阶段", text(a, R.id.tv_stage_title))
        assertTrue(a.findViewById<View>(R.id.ll_compare_card).isShown)

        // Opens the same dialog in edit mode for the existing pet; the callback refreshes the home
        // screen after saving.
        AddPetDialog.show(frag(a), wang) { frag(a).refresh() }
        idle()
        val e = ShadowDialog.getLatestDialog()
        assertEquals("旺财", e.findViewById<EditText>(R.id.et_pet_name).text.toString())
        click(e.findViewById(R.id.tv_pet_home_date_pick))
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month is zero-based, so (2020, 0, 15) is 15 January 2020, and the label then shows
        // that date with a tap-to-change hint.
        picker.updateDate(2020, 0, 15)
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals("到家日期：2020年1月15日（点击修改）", e.findViewById<TextView>(R.id.tv_pet_home_date_pick).text.toString())
        save(e, "阿旺", "柴犬狗")
        // Editing keeps the pet id and rewrites its name, species and home date.
        val kept = DiaryPetStore.getPet(wang.id)!!
        assertEquals("阿旺" to "柴犬狗", kept.name to kept.species)
        // Calendar.set keeps the current time of day, so startOfDay is applied before comparing
        // with the stored value.
        assertEquals(DiaryPetStore.startOfDay(Calendar.getInstance().apply { set(2020, 0, 15) }.timeInMillis), kept.homeDate)
        // Once the home date moves back to 2020, the dog is shown in the senior stage.
        assertEquals("阿旺 · 老年阶段", text(a, R.id.tv_stage_title))
    }

    @Test
    fun dashboardShowsTodayWeekStageMilestonesAndCompare() {
        // A home date 400 days back puts the cat in the adult stage, which is shown here with a
        // human age of 15.
        val dou = DiaryPetStore.addPet("豆包", "猫", System.currentTimeMillis() - 400 * day)
        DiaryPetStore.addPet("旺财", "狗")
        // Seeds the sample members and rotation that the chips and the board read.
        FamilyStore.seedSample()
        DiaryPetStore.addNote(dou.id, "早饭", "开心", "吃饭")
        DiaryPetStore.addNote(dou.id, "午饭", "平静", "吃饭")
        DiaryPetStore.addNote(dou.id, "散步", "平静", "散步")
        // A single weighing counts as 1 of the 4 weighings the 90-day growth goal asks for.
        DiaryPetStore.addWeight(dou.id, 4.2f)
        val a = home()
        // The chip row holds one chip per seeded family member, four here.
        assertEquals(4, a.findViewById<RecyclerView>(R.id.rv_pet_chips).childCount)
        // Three notes were written today and two of their moods are calm, so today's mood and the
        // week's top mood are calm and the top scene is eating.
        assertEquals("今日已记录 3 条", text(a, R.id.tv_today_count))
        assertEquals("今日心情：平静", text(a, R.id.tv_today_mood))
        assertEquals("本周最常见的心情是「平静」，最常出现在「吃饭」", text(a, R.id.tv_week_insight))
        assertEquals("豆包 · 成年阶段", text(a, R.id.tv_stage_title))
        assertEquals("大约等于人 15 岁（估算）", text(a, R.id.tv_human_age))
        assertEquals("· 固定喂食和清理时间", text(a, R.id.tv_stage_tips).lines().first())
        assertEquals("已完成里程碑 0/8", text(a, R.id.tv_milestone_home))
        assertEquals("下一个里程碑：适应新家一周", text(a, R.id.tv_milestone_next))
        assertEquals("成长目标：近 90 天称重 1/4 次", text(a, R.id.tv_growth_goal_home))

        val bars = a.findViewById<LinearLayout>(R.id.ll_week_bars)
        // Today's index is the position of today's midnight among the seven day starts the store
        // returns for the week.
        val today = DiaryPetStore.weekDayMillisOffsets().indexOf(DiaryPetStore.startOfDay(System.currentTimeMillis()))
        // Wraps past the last bar, so index 6 pairs with index 0.
        val other = (today + 1) % 7
        val d = a.resources.displayMetrics.density
        // At density 2, the day holding three notes is 68dp (136 px) tall and an empty day is 12dp
        // (24 px).
        assertEquals((68 * d).toInt(), bars.getChildAt(today).findViewById<View>(R.id.view_week_bar).layoutParams.height)
        assertEquals((12 * d).toInt(), bars.getChildAt(other).findViewById<View>(R.id.view_week_bar).layoutParams.height)
        // Tapping a day with no notes opens nothing, while today's bar opens the day-notes sheet
        // listing its three notes.
        click(bars.getChildAt(other))
        assertNull(sheet(a, "DayNotesSheet"))
        click(bars.getChildAt(today))
        val notes = sheet(a, "DayNotesSheet")!!.dialog!!
        assertEquals(3, notes.findViewById<RecyclerView>(R.id.rv_day_notes).adapter!!.itemCount)
        notes.dismiss(); idle()

        // The compare summary has one line per pet; a pet with no notes shows a dash for its mood.
        assertEquals("豆包：本月日记 3 篇 · 常见心情 平静 · 里程碑 0 个\n旺财：本月日记 0 篇 · 常见心情 — · 里程碑 0 个",
            text(a, R.id.tv_compare_summary))
        val detail = a.findViewById<View>(R.id.tv_compare_stage_detail)
        // The stage detail starts hidden. The hint toggles it, and the view is refreshed before
        // the detail text is read.
        assertFalse(detail.isShown)
        click(a.findViewById(R.id.tv_compare_stage_hint))
        frag(a).refresh()
        // A pet with no weighings shows a no-weight text in place of a kg value.
        assertEquals("豆包 · 成年阶段 · 最近体重 4.2 kg\n旺财 · 幼年阶段 · 最近体重 暂无体重", text(a, R.id.tv_compare_stage_detail))
        assertTrue(detail.isShown)
        click(a.findViewById(R.id.tv_compare_stage_hint))
        assertFalse(detail.isShown)
    }

    @Test
    fun rotationChecksInSwapsAfterReceiptAndAutoRotates() {
        DiaryPetStore.addPet("豆包", "猫")
        FamilyStore.seedSample()
        // seedSample returns the members in a fixed order; the first two are destructured here.
        val (lin, jie) = FamilyStore.members()
        val a = home()
        // Tapping an unchecked walk task checks it in for today and turns its label to done.
        click(tv(board(a), "遛弯 · 阿杰 · 点击打卡"))
        assertEquals("遛弯 · 阿杰 ✓ 已完成", tv(board(a), "遛弯").text)
        assertTrue(FamilyStore.todayAllRotation().single { it.taskType == "WALK" }.let { FamilyStore.isTaskDoneToday(it.id) })

        // Per-pet mode shows the pet's diary line instead of task rows, so no walk label remains.
        click(tv(board(a), "按宠物"))
        assertTrue(tv(board(a), "按宠物").isSelected)
        // Only the part before the to-do suffix is compared.
        assertEquals("今日日记 0 条 · 心情：暂无记录", tv(board(a), "今日日记").text.split(" · 待办").first())
        assertTrue(texts(board(a)).none { it.text.startsWith("遛弯") })
        click(tv(board(a), "按成员"))

        // The weekly view shows one "task:member" label per slot, and 28 are expected.
        click(tv(board(a), "查看本周排班"))
        assertEquals(28, texts(board(a)).count { it.text.contains(":") })
        click(tv(board(a), "喂食:小林"))
        // Monday is weekday 1 in the store's numbering.
        val monFeed = FamilyStore.rotationForWeekday(1).single { it.taskType == "FEED" }
        // Picking item 1 does not reassign the task at once. Only after 500 ms of looper time,
        // once the mock sync client has a receipt, does the task move to that member, and the
        // toast quotes the receipt's sync id.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(lin.id, FamilyStore.rotationTasks().single { it.id == monFeed.id }.memberId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(jie.id, FamilyStore.rotationTasks().single { it.id == monFeed.id }.memberId)
        assertEquals("已交给 阿杰 负责（同步号 ${FyMockSyncClient.recentReceipts().first().syncId}）", ShadowToast.getTextOfLatestToast())
        assertEquals("喂食:阿杰", texts(board(a)).first { it.text.startsWith("喂食:") }.text)

        // The adjust sheet's grid starts with the Monday heading, followed by the reassigned feed
        // task.
        click(tv(board(a), "调整轮值"))
        val s = sheet(a, "rotation_board")!!.dialog!!
        val grid = s.findViewById<View>(R.id.ll_rotation_grid)
        assertEquals(listOf("周一", "喂食 → 阿杰"), texts(grid).take(2).map { it.text.toString() })
        // Auto-rotate closes the sheet and rewrites the schedule, which gives Monday feeding back
        // to the first member.
        click(s.findViewById(R.id.btn_auto_rotate))
        assertFalse(s.isShowing)
        assertEquals(lin.id, FamilyStore.rotationForWeekday(1).single { it.taskType == "FEED" }.memberId)
        assertEquals("喂食:小林", texts(board(a)).first { it.text.startsWith("喂食:") }.text)
    }

    @Test
    fun memberStatusFollowsOncePerDayCheckInsAndChipPicksPet() {
        DiaryPetStore.addPet("豆包", "猫")
        val wang = DiaryPetStore.addPet("旺财", "狗")
        FamilyStore.seedSample()
        val (lin, jie, wangAyi, duo) = FamilyStore.members()
        // Linking the fourth member to the second pet means a tap on that member's chip switches
        // the current pet.
        FamilyStore.updateMember(duo.copy(petIds = listOf(wang.id)))
        val c = Calendar.getInstance()
        // Calendar's DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. (d + 5) % 7 + 1 maps Monday
        // (2) to 1 and Sunday (1) to 7, which matches the store's weekday numbers.
        val wd = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        // Today the first member has the feed and walk tasks and the second member has clean.
        // Deworm goes to the next day, where wd % 7 + 1 wraps 7 to 1.
        FamilyStore.setRotation(listOf(
            RotationTask("t1", wd, "FEED", lin.id), RotationTask("t2", wd, "WALK", lin.id),
            RotationTask("t3", wd, "CLEAN", jie.id), RotationTask("t4", wd % 7 + 1, "DEWORM", wangAyi.id)))
        c.add(Calendar.DAY_OF_YEAR, -1)
        // A t3 completion dated yesterday is written straight into storage. It must not count for
        // today, so the second member stays pending.
        MMKVStore.putString("fy_rotation_completion",
            """[{"taskId":"t3","memberId":"${jie.id}","dateKey":"${FamilyStore.dateKeyFor(c.timeInMillis)}","doneAt":1}]""")
        assertEquals(FamilyStore.STATUS_PENDING, FamilyStore.memberStatus(jie.id))
        // The second completion comes from a member who does not own t3 and is expected to be
        // dropped, leaving two t3 entries: yesterday's and today's.
        FamilyStore.completeRotation("t3", jie.id)
        FamilyStore.completeRotation("t3", duo.id)
        // Splitting on the quoted id gives one more piece than there are matches, hence the minus
        // one.
        assertEquals(2, MMKVStore.getString("fy_rotation_completion").split("\"t3\"").size - 1)
        assertFalse(MMKVStore.getString("fy_rotation_completion").contains(duo.id))

        val a = home()
        // With one of the first member's two tasks checked, the expected dots are sun for that
        // member, mint for a member whose task is done, and soft ink for members with no task
        // today.
        click(tv(board(a), "喂食 · 小林"))
        val mint = a.getColor(R.color.fy_accent_mint)
        val sun = a.getColor(R.color.fy_accent_sun)
        val none = a.getColor(R.color.fy_ink_soft)
        val dot = { n: String -> pixel(chip(a, n), R.id.view_status_dot) }
        assertEquals(listOf(sun, mint, none, none), listOf("小林", "阿杰", "王阿姨", "朵朵").map(dot))
        click(tv(board(a), "遛弯 · 小林"))
        assertEquals(mint, dot("小林"))
        // Sampling 4dp in from the avatar's left edge reads its edge colour, which should be each
        // member's token colour in order.
        val edge = (4 * a.resources.displayMetrics.density).toInt()
        assertEquals((1..4).map { a.getColor(FamilyStore.colorResForToken("fy_member_$it")) },
            listOf("小林", "阿杰", "王阿姨", "朵朵").map { pixel(chip(a, it), R.id.iv_avatar, edge) })

        click(chip(a, "朵朵"))
        assertEquals(wang.id, PetContext.currentPetId)
        assertEquals("旺财 · 幼年阶段", text(a, R.id.tv_stage_title))
        // Tinting the dots leaves the mint circle that other screens load later as it was.
        click(a.findViewById(R.id.tab_pet))
        // The drawable is drawn directly, so its bounds are set to fill the 8x8 bitmap before the
        // centre pixel (4, 4) is read.
        val step = a.findViewById<LinearLayout>(R.id.ll_pet_sheet_empty_steps).getChildAt(0)
            .findViewById<View>(R.id.tv_step_index).background.apply { setBounds(0, 0, 8, 8) }
        assertEquals(mint, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).also { step.draw(Canvas(it)) }.getPixel(4, 4))
    }

    @Test
    fun lifeStageHumanAgeAndTipsBranches() {
        val now = System.currentTimeMillis()
        // The extra minute keeps each age just past whole days, so 360 still counts as 360 days if
        // the clock moves while the test runs.
        fun pet(sp: String, days: Int) = DiaryPet("x", "x", sp, now - days * day - 60_000)
        fun stages(sp: String, vararg d: Int) = d.map { PrefabCatalog.lifeStage(pet(sp, it)) }
        // Months are 30-day units. Only the digits of the label are kept, and a null label means
        // the species has no human-age scale.
        fun ages(sp: String, vararg m: Int) = m.map { PrefabCatalog.humanAgeLabel(sp, now - it * 30 * day - 60_000)?.filter(Char::isDigit) }
        // Cats become adult at 360 days and senior at 2520; dogs become adult at 360 and senior at
        // 2160; rabbits always have the everyday stage.
        assertEquals(listOf("幼年", "成年", "成年", "老年"), stages("猫", 359, 360, 2519, 2520))
        assertEquals(listOf("幼年", "成年", "成年", "老年"), stages("狗", 359, 360, 2159, 2160))
        assertEquals(listOf("日常"), stages("兔", 5000))
        // A birthday set on the pet overrides its one-day home date when the stage is chosen.
        assertEquals("老年", PrefabCatalog.lifeStage(pet("猫", 1).copy(birthdayMillis = now - 2520 * day - 60_000)))
        // Cats aged 11, 12 and 24 months map to 13, 15 and 19, while both 42 and 100 months give
        // 25. Dogs give 65 at both 120 and 300 months.
        assertEquals(listOf("13", "15", "19", "24", "25", "25"), ages("猫", 11, 12, 24, 41, 42, 100))
        assertEquals(listOf("15", "25", "65", "65"), ages("狗", 0, 24, 120, 300))
        assertEquals(listOf(null), ages("兔", 24))

        DiaryPetStore.addPet("团团", "兔", now - 10 * day)
        val a = home()
        assertEquals("团团 · 日常阶段", text(a, R.id.tv_stage_title))
        // For a species without a human-age scale, the line shows the days at home instead.
        assertEquals("已到家 10 天", text(a, R.id.tv_human_age))
        assertEquals("本周还没有日记，快来记一笔吧", text(a, R.id.tv_week_insight))
        val cat = DiaryPetStore.addPet("豆包", "猫")
        PetContext.currentPetId = cat.id
        frag(a).refresh()
        // A cat with no breed gets the general tips. Setting a breed replaces them with that
        // breed's home tips, one bulleted line each.
        assertEquals("· 少食多餐，别一次给太多干粮", text(a, R.id.tv_stage_tips).lines().first())
        DiaryPetStore.setBreed(cat.id, "cat_shorthair")
        frag(a).refresh()
        assertEquals(BreedCatalog.get("cat_shorthair")!!.homeTips.joinToString("\n") { "· $it" }, text(a, R.id.tv_stage_tips))
    }
}
