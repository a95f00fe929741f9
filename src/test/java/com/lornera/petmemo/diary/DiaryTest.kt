/*
 * Robolectric UI tests for the diary flow, driven through real activities and sheets. They cover
 * writing, editing and deleting notes; pet switching; list, polaroid and week views; mood, scene
 * and keyword filters; empty-week templates; family annotations with the mock sync client; and the
 * mood report. The helpers at the top wrap main-looper idling, clicks, view lookups and store
 * seeding. Every click idles the looper, so posted work and dialog fragments settle before the
 * asserts run.
 */
package com.lornera.petmemo.diary

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.lornera.petmemo.R
import com.lornera.petmemo.data.MoodTag
import com.lornera.petmemo.data.mock.FyMockSyncClient
import com.lornera.petmemo.ui.diary.DiaryDetailActivity
import com.lornera.petmemo.ui.diary.WriteNoteSheet
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.onboarding.OnboardingPrefs
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.FamilyStore
import com.lornera.petmemo.util.FyDiaryAnnotationStore
import com.lornera.petmemo.util.PetContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DiaryTest {
    /**
     * One day in milliseconds, used for day offsets.
     */
    private val day = 86_400_000L
    /**
     * Start of the current day per DiaryPetStore.startOfDay, used as today's eventDay.
     */
    private val today = DiaryPetStore.startOfDay(System.currentTimeMillis())

    /**
     * Runs everything queued on the paused main looper, so clicks, fragment transactions and text
     * watchers take effect before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(v: View) { v.performClick(); idle() }
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    private fun <T : View> Dialog.v(id: Int): T = findViewById(id)
    /**
     * Looks up a DialogFragment by tag and returns its Dialog; the !! fails fast if the sheet
     * never showed.
     */
    private fun sheet(a: AppCompatActivity, tag: String) =
        (a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!
    /**
     * Finds the first child whose text equals the label; throws NoSuchElementException if none
     * matches.
     */
    private fun chip(row: ViewGroup, label: String) = row.children.first { (it as TextView).text == label }
    /**
     * Labels of the selected children in order, used to check which chip is active.
     */
    private fun selected(row: ViewGroup) = row.children.filter { it.isSelected }.map { (it as TextView).text.toString() }.toList()
    /**
     * Reads only the attached RecyclerView children, so it sees on-screen rows, not the whole
     * adapter.
     */
    private fun texts(rv: RecyclerView, id: Int) = rv.children.map { it.findViewById<TextView>(id).text.toString() }.toList()
    private fun pet(name: String = "豆包") = DiaryPetStore.addPet(name, "猫").id
    /**
     * Onboarding is marked completed before MainActivity is built, so the main screen launches as
     * for a returning user, then the diary tab is opened.
     */
    private fun feed(): MainActivity {
        OnboardingPrefs.markCompleted()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(a.v(R.id.tab_diary))
        return a
    }
    private fun write(d: Dialog, text: String) {
        d.v<EditText>(R.id.et_note_content).setText(text)
        click(d.v(R.id.btn_save_note))
    }
    /**
     * Adds a MoodTag with a random id for the date key daysAgo days back; several tags may share
     * one day.
     */
    private fun tag(petId: String, daysAgo: Int, mood: String) = FamilyStore.addMoodTag(
        MoodTag(UUID.randomUUID().toString(), petId, mood, FamilyStore.dateKeyFor(System.currentTimeMillis() - daysAgo * day), null)
    )

    @Test
    fun writeEditAndDeleteANote() {
        pet()
        val a = feed()
        click(a.v(R.id.fab_write_note))
        var d = sheet(a, "WriteNoteSheet")
        click(chip(d.v(R.id.ll_mood_chips), "开心"))
        click(chip(d.v(R.id.ll_scene_chips), "散步"))
        click(d.v(R.id.tv_note_pick_date))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // DatePicker months are zero-based, so month 0 is January.
            updateDate(2026, 0, 5); click(getButton(DialogInterface.BUTTON_POSITIVE))
        }
        // The padded input checks that the saved content comes back trimmed.
        write(d, " 去公园 ")
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        val n = DiaryPetStore.getNotes().single()
        assertEquals(listOf("去公园", "开心", "散步"), listOf(n.content, n.mood, n.scene))
        // Calendar keeps the current time of day, so the expected value also goes through
        // startOfDay.
        assertEquals(DiaryPetStore.startOfDay(Calendar.getInstance().apply { set(2026, 0, 5) }.timeInMillis), n.eventDay)
        val rv = a.v<RecyclerView>(R.id.rv_diary_notes)
        assertEquals(listOf("去公园"), texts(rv, R.id.tv_note_content))

        click(rv.getChildAt(0))
        // The click only records an intent; the detail activity is built by hand from
        // nextStartedActivity.
        val det = Robolectric.buildActivity(DiaryDetailActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        click(det.v(R.id.btn_detail_manage))
        click(sheet(det, "NoteActionSheet").v(R.id.btn_edit_note))
        d = sheet(det, "WriteNoteSheet")
        assertEquals("去公园", d.v<EditText>(R.id.et_note_content).text.toString())
        write(d, "去海边")
        // The open detail screen is expected to refresh after the edit without being recreated.
        assertEquals("去海边", det.v<TextView>(R.id.tv_detail_content).text.toString())
        assertEquals("去海边", DiaryPetStore.getNotes().single().content)

        click(det.v(R.id.btn_detail_manage))
        click(sheet(det, "NoteActionSheet").v(R.id.btn_delete_note))
        click(sheet(det, "fy_confirm").v(R.id.btn_confirm_ok))
        assertTrue(DiaryPetStore.getNotes().isEmpty())
        // Deleting from the detail screen finishes it.
        assertTrue(det.isFinishing)
    }

    @Test
    fun emptyNoteIsRefusedAndEditKeepsStoredValuesOverDrafts() {
        val p = pet()
        val a = feed()
        click(a.v(R.id.fab_write_note))
        val d = sheet(a, "WriteNoteSheet")
        // Whitespace-only text is rejected: an error appears, nothing is stored and the sheet
        // stays open.
        write(d, "   ")
        assertEquals("写点内容再保存吧", d.v<EditText>(R.id.et_note_content).error.toString())
        assertTrue(DiaryPetStore.getNotes().isEmpty() && d.isShowing)
        d.dismiss(); idle()

        val old = DiaryPetStore.addNote(p, "旧的", "难受", "洗澡", today - 3 * day)
        // Draft values are passed with an existing note id; the asserts below expect the stored
        // content, mood and scene to win.
        WriteNoteSheet.show(a.supportFragmentManager, p, old.id, draftContent = "草稿", draftScene = "看病"); idle()
        val e = sheet(a, "WriteNoteSheet")
        assertEquals("编辑小记", e.v<TextView>(R.id.tv_sheet_title).text.toString())
        assertEquals("旧的", e.v<EditText>(R.id.et_note_content).text.toString())
        assertEquals(listOf("难受"), selected(e.v(R.id.ll_mood_chips)))
        assertEquals(listOf("洗澡"), selected(e.v(R.id.ll_scene_chips)))
        write(e, "")
        assertNotNull(e.v<EditText>(R.id.et_note_content).error)
        assertEquals("旧的", DiaryPetStore.getNotes().single().content)
        write(e, "新的")
        // Only the content changes; comparing against copy checks that id, mood, scene and
        // eventDay survive the edit.
        assertEquals(old.copy(content = "新的"), DiaryPetStore.getNotes().single())
    }

    @Test
    fun feedSwitchesPetsAndViewsAndOpensADaysNotes() {
        val p1 = pet(); val p2 = pet("旺财")
        DiaryPetStore.addNote(p1, "豆包吃饭", "开心", "吃饭", today)
        DiaryPetStore.addNote(p2, "旺财散步", "平静", "散步", today)
        val a = feed()
        val rv = a.v<RecyclerView>(R.id.rv_diary_notes)
        // The feed starts on the first added pet and shows only its notes.
        assertEquals(listOf("豆包吃饭"), texts(rv, R.id.tv_note_content))
        // Chip index 1 is the second pet; selecting it is expected to update PetContext as well.
        click(a.v<RecyclerView>(R.id.rv_diary_pet_chips).getChildAt(1))
        assertEquals(p2, PetContext.currentPetId)
        assertEquals(listOf("旺财散步"), texts(rv, R.id.tv_note_content))

        click(a.v(R.id.btn_mode_polaroid))
        assertTrue(rv.layoutManager is StaggeredGridLayoutManager)
        assertEquals(listOf("旺财散步"), texts(rv, R.id.tv_polaroid_content))
        assertTrue(a.v<View>(R.id.btn_mode_polaroid).isSelected && !a.v<View>(R.id.btn_mode_list).isSelected)

        click(a.v(R.id.btn_mode_week))
        assertEquals(View.GONE, rv.visibility)
        val cards = a.v<ViewGroup>(R.id.ll_week_day_cards)
        // Index of today's card among the seven week-day start times.
        val i = DiaryPetStore.weekDayMillisOffsets().indexOf(today)
        assertEquals(7, cards.childCount)
        assertEquals("1 条小记", cards.getChildAt(i).findViewById<TextView>(R.id.tv_day_card_count).text.toString())
        assertTrue(cards.getChildAt(i).findViewById<TextView>(R.id.tv_day_card_title).text.endsWith("今天"))
        click(cards.getChildAt(i))
        val dayList = sheet(a, "DayNotesSheet").v<RecyclerView>(R.id.rv_day_notes)
        assertEquals(listOf("旺财散步"), texts(dayList, R.id.tv_note_content))

        click(dayList.getChildAt(0))
        click(sheet(a, "NoteActionSheet").v(R.id.btn_delete_note))
        click(sheet(a, "fy_confirm").v(R.id.btn_confirm_ok))
        assertEquals(listOf("豆包吃饭"), DiaryPetStore.getNotes().map { it.content })
        // The same card view updates in place after the deletion from the day sheet.
        assertEquals("0 条小记", cards.getChildAt(i).findViewById<TextView>(R.id.tv_day_card_count).text.toString())
    }

    @Test
    fun moodAndSceneFiltersCombineWithTheKeyword() {
        val p = pet()
        // Two 玩耍 notes tagged 开心 and one 散步 note tagged 平静, all dated today.
        listOf("公园玩Ball" to "玩耍", "家里玩球" to "玩耍", "公园散步" to "散步").forEach { (c, s) ->
            DiaryPetStore.addNote(p, c, if (s == "散步") "平静" else "开心", s, today)
        }
        val a = feed()
        val rv = a.v<RecyclerView>(R.id.rv_diary_notes)
        val moods = a.v<ViewGroup>(R.id.ll_filter_mood)
        val scenes = a.v<ViewGroup>(R.id.ll_filter_scene)
        val kw = a.v<EditText>(R.id.et_diary_keyword)
        assertEquals(listOf("全部"), selected(moods))
        click(chip(moods, "开心"))
        assertEquals(listOf("开心"), selected(moods))
        assertEquals(setOf("公园玩Ball", "家里玩球"), texts(rv, R.id.tv_note_content).toSet())
        // The lowercase keyword still matches Ball, so keyword matching is expected to ignore
        // case.
        kw.setText("ball"); idle()
        assertEquals(listOf("公园玩Ball"), texts(rv, R.id.tv_note_content))
        click(chip(scenes, "散步"))
        // 开心 combined with 散步 matches nothing, which swaps the list for the empty panel.
        assertEquals(View.VISIBLE, a.v<View>(R.id.ll_diary_empty).visibility)
        assertEquals(View.GONE, rv.visibility)
        // A blank keyword clears the keyword filter, while the scene filter 散步 stays active.
        kw.setText("  "); idle()
        click(chip(moods, "全部"))
        assertEquals(listOf("公园散步"), texts(rv, R.id.tv_note_content))
        assertEquals(View.GONE, a.v<View>(R.id.ll_diary_empty).visibility)
    }

    @Test
    fun emptyWeekShowsTemplatesThatPrefillTheSheet() {
        val p = pet()
        // The note is dated one day before the week's first day, so this week is empty while the
        // list view is not.
        DiaryPetStore.addNote(p, "上周的", "开心", eventDay = DiaryPetStore.weekDayMillisOffsets()[0] - day)
        val a = feed()
        val panel = a.v<View>(R.id.ll_diary_templates)
        // Templates stay hidden in list mode even though the week is empty.
        assertEquals(View.GONE, panel.visibility)
        click(a.v(R.id.btn_mode_week))
        assertEquals(View.VISIBLE, panel.visibility)
        val chips = a.v<ViewGroup>(R.id.ll_diary_template_chips)
        assertEquals(listOf("到家", "吃饭", "散步", "看病"), chips.children.map { (it as TextView).text.toString() }.toList())
        click(chip(chips, "看病"))
        val d = sheet(a, "WriteNoteSheet")
        assertEquals("今天去医院，医生说", d.v<EditText>(R.id.et_note_content).text.toString())
        assertEquals(listOf("看病"), selected(d.v(R.id.ll_scene_chips)))
        write(d, "今天去医院，医生说没事")
        assertEquals("看病", DiaryPetStore.getNotes()[0].scene)
        // Saving a note into this week hides the templates.
        assertEquals(View.GONE, panel.visibility)

        DiaryPetStore.deleteNote(DiaryPetStore.getNotes()[0].id)
        // After the deletion, toggling modes is expected to leave the panel hidden in list mode.
        click(a.v(R.id.btn_mode_list)); click(a.v(R.id.btn_mode_week)); click(a.v(R.id.btn_mode_list))
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun detailSyncsStickersAndCommentsByTheChosenMember() {
        val n = DiaryPetStore.addNote(pet(), "晒太阳", "开心")
        // Seeds the sample family members, which supplies the 阿杰 chip.
        FamilyStore.seedSample()
        val i = Intent(RuntimeEnvironment.getApplication(), DiaryDetailActivity::class.java).putExtra("note_id", n.id)
        val a = Robolectric.buildActivity(DiaryDetailActivity::class.java, i).setup().get()
        val send = a.v<View>(R.id.btn_detail_send_annotation)
        val list = a.v<ViewGroup>(R.id.ll_detail_annotations)
        assertEquals(View.VISIBLE, a.v<View>(R.id.tv_detail_annotation_empty).visibility)
        click(chip(a.v(R.id.ll_detail_member_chips), "阿杰"))
        click(chip(a.v(R.id.ll_detail_sticker_chips), "🍖 加鸡腿"))
        a.v<EditText>(R.id.et_detail_comment).setText("真乖")
        click(send)
        // Send is expected to stay disabled while the sync is pending and to be re-enabled after
        // it completes.
        assertFalse(send.isEnabled)
        // Advances the looper 500 ms so the delayed sync result arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val r = FyMockSyncClient.recentReceipts().first()
        // The toast is expected to quote the sync id of the first receipt in recentReceipts.
        assertEquals("批注已同步（${r.syncId}）", ShadowToast.getTextOfLatestToast())
        val ann = FyDiaryAnnotationStore.forNote(n.id).single()
        assertEquals(listOf("阿杰", "🍖 加鸡腿", "真乖"), listOf(ann.memberName, ann.sticker, ann.comment))
        assertEquals("真乖", list.getChildAt(0).findViewById<TextView>(R.id.tv_ann_comment).text.toString())
        assertTrue(send.isEnabled)

        // A second send with no comment text is expected to store a generated comment naming the
        // sticker, listed first.
        click(send)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("给这条手账点了 🍖 加鸡腿", FyDiaryAnnotationStore.forNote(n.id)[0].comment)
        assertEquals(2, list.childCount)
        // Long-pressing the newest row removes that annotation and leaves the first one.
        list.getChildAt(0).performLongClick(); idle()
        assertEquals(listOf("真乖"), FyDiaryAnnotationStore.forNote(n.id).map { it.comment })
        assertEquals(1, list.childCount)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun moodReportShowsCalendarRankingStreakAndCopiesTheReport() {
        val p = pet()
        // Today gets one 开心 and two 难受 tags, then 焦虑 yesterday and 蔫了 two days ago.
        tag(p, 0, "开心"); tag(p, 0, "难受"); tag(p, 0, "难受"); tag(p, 1, "焦虑"); tag(p, 2, "蔫了")
        val a = feed()
        click(a.v(R.id.btn_mood_report))
        val rows = a.v<ViewGroup>(R.id.ll_rank_bars).children.toList()
        assertEquals("难受", rows[0].findViewById<TextView>(R.id.tv_mood_label).text.toString())
        // The two 难受 tags on the same day are expected to count as 2天 and rank first.
        assertEquals("2天", rows[0].findViewById<TextView>(R.id.tv_mood_days).text.toString())
        assertEquals(View.VISIBLE, a.v<View>(R.id.ll_alert_card).visibility)

        val cal = a.v<View>(R.id.mood_calendar)
        // Draws the calendar into a bitmap, which needs the NATIVE graphics mode, and samples the
        // centre of the first two cells.
        val bmp = Bitmap.createBitmap(cal.width, cal.height, Bitmap.Config.ARGB_8888)
        cal.draw(Canvas(bmp))
        // One cell pitch is block size plus gap, so step/2 is the first cell's centre and step +
        // step/2 the second's.
        val step = a.resources.getDimensionPixelSize(R.dimen.mood_block_size) + a.resources.getDimensionPixelSize(R.dimen.mood_block_gap)
        assertEquals(a.getColor(R.color.fy_accent_mint), bmp.getPixel(step / 2, step / 2))
        assertEquals(a.getColor(R.color.fy_accent_coral), bmp.getPixel(step + step / 2, step / 2))

        click(a.v(R.id.btn_copy_report))
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // Only the report's header lines are checked, with startsWith.
        assertTrue(clip.startsWith("情绪月报 ${FamilyStore.currentMonth()}\n开心：1 天\n难受：2 天\n"))
        a.onBackPressedDispatcher.onBackPressed(); idle()
        // Back from the report is expected to return to the visible diary fragment.
        assertTrue(a.supportFragmentManager.findFragmentByTag("tag_diary")!!.isVisible)
    }

    @Test
    fun savedNotesHandTheirMoodsToTheReport() {
        val p = pet()
        val a = feed()
        // The day's last note decides its mood, so 蔫了 follows 开心 today.
        listOf(2 to "蔫了", 1 to "难受", 0 to "开心", 0 to "蔫了").forEach { (d, m) ->
            DiaryPetStore.addNote(p, "记一笔", m, eventDay = System.currentTimeMillis() - d * day)
        }
        click(a.v(R.id.btn_mood_report))
        val month = FamilyStore.currentMonth()
        // Expected counts are rebuilt from the stored notes whose date key falls in the current
        // month, grouped by mood.
        val want = DiaryPetStore.getNotes().filter { FamilyStore.dateKeyFor(it.eventDay).startsWith(month) }
            .groupingBy { it.mood }.eachCount().mapValues { "${it.value}天" }
        val rows = a.v<ViewGroup>(R.id.ll_rank_bars).children.associate {
            it.findViewById<TextView>(R.id.tv_mood_label).text.toString() to it.findViewById<TextView>(R.id.tv_mood_days).text.toString()
        }
        assertEquals(want, rows)
        // The recent low-mood notes are expected to raise the alert card.
        assertEquals(View.VISIBLE, a.v<View>(R.id.ll_alert_card).visibility)
    }

    @Test
    fun lowMoodStreakBoundaries() {
        fun streak(vararg days: Pair<Int, String>): Int {
            // Each case uses a fresh random pet id, so tags from earlier cases don't mix in.
            val p = UUID.randomUUID().toString()
            days.forEach { (d, m) -> tag(p, d, m) }
            return FamilyStore.lowMoodStreakDays(p)
        }
        // With no tag today, days 1 to 3 count and the missing day 4 ends the run at 3.
        assertEquals(3, streak(1 to "焦虑", 2 to "生气", 3 to "难受", 5 to "难受"))
        // Today is low, but 平静 yesterday breaks the run, giving 1.
        assertEquals(1, streak(0 to "蔫了", 1 to "平静", 2 to "蔫了"))
        // Today's later 开心 tag outweighs the earlier 难受, so the streak is 0.
        assertEquals(0, streak(0 to "难受", 0 to "开心", 1 to "开心"))
        // Reversed order: 难受 is today's last tag, so today and yesterday give 2.
        assertEquals(2, streak(0 to "开心", 0 to "难受", 1 to "难受"))
        // Twenty consecutive low days are expected to cap at 14.
        assertEquals(14, streak(*Array(20) { it to "难受" }))

        val p = pet()
        tag(p, 0, "难受"); tag(p, 1, "难受")
        val a = feed()
        click(a.v(R.id.btn_mood_report))
        // A two-day streak is expected not to show the alert card.
        assertEquals(View.GONE, a.v<View>(R.id.ll_alert_card).visibility)
    }
}
