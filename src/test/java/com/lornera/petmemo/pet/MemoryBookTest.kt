/*
 * Tests the memory-book studio and reader. Material from notes, photos and lit milestones is
 * pooled by period and pet, the chosen items compile into a stored book, the reader pages through
 * it and copies a text summary, and an unfinished draft survives reopening the studio. compile()
 * presses the button and checks that it is disabled while work is pending. It then advances the
 * main looper 500 ms so the delayed result arrives.
 */
package com.lornera.petmemo.pet

import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.lornera.petmemo.R
import com.lornera.petmemo.data.AlbumPhoto
import com.lornera.petmemo.ui.memory.MemoryBookReaderActivity
import com.lornera.petmemo.ui.memory.MemoryBookStudioActivity
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.FamilyStore
import com.lornera.petmemo.util.FyMemoryBookStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MemoryBookTest {
    private val day = 86_400_000L
    /**
     * Fixed when the instance is created, so every back-dated time shares one reference point.
     */
    private val now = System.currentTimeMillis()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun studio() = Robolectric.buildActivity(MemoryBookStudioActivity::class.java).setup().get()
    private fun chip(a: MemoryBookStudioActivity, row: Int, i: Int) = a.findViewById<LinearLayout>(row).getChildAt(i)
    private fun compile(a: MemoryBookStudioActivity) {
        a.findViewById<View>(R.id.btn_memory_compile).performClick()
        assertFalse(a.findViewById<View>(R.id.btn_memory_compile).isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }
    /**
     * Marks the i-th milestone of a pet done at the given time; poolCutOffsFollowThePeriod passes
     * 0L for an undated milestone.
     */
    private fun light(petId: String, i: Int, at: Long) {
        val m = DiaryPetStore.getMilestonesForPet(petId)[i]
        DiaryPetStore.updateMilestone(m.copy(done = true, doneAt = at))
    }

    @Test
    fun studioCompilesPickedMaterialAndTheReaderPagesAndCopiesIt() {
        val a = DiaryPetStore.addPet("豆包", "猫")
        val b = DiaryPetStore.addPet("团子", "狗")
        DiaryPetStore.addNote(a.id, "晒太阳", "开心")
        DiaryPetStore.addNote(b.id, "散步", "兴奋")
        // Milestones are created explicitly so that light can index them.
        DiaryPetStore.ensureMilestonesForPet(a)
        light(a.id, 0, now)
        val s = studio()
        val pool = s.findViewById<LinearLayout>(R.id.ll_memory_pool_list)
        // The pool starts with the two notes and the one lit milestone, all selected, so
        // unchecking the third leaves 2 of 3 selected.
        assertEquals(3, pool.childCount)
        pool.getChildAt(2).findViewById<CheckBox>(R.id.cb_pool_select).performClick()
        assertTrue(s.findViewById<TextView>(R.id.tv_memory_pool_header).text.contains("已选 2 / 3"))
        val picked = (0..1).map { pool.getChildAt(it).findViewById<TextView>(R.id.tv_pool_title).text.toString() }
        // Theme chip 1 is stored as WARM_CREAM.
        chip(s, R.id.ll_memory_theme_chips, 1).performClick()
        s.findViewById<EditText>(R.id.et_memory_title).setText("十二月")
        compile(s)

        val book = FyMemoryBookStore.books().single()
        assertEquals("十二月", book.title)
        assertEquals("WARM_CREAM", book.coverTheme)
        // The book keeps the picked entries in pool order.
        assertEquals(picked, book.entries.map { it.title })
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.rv_memory_shelf).visibility)
        assertEquals(1, s.findViewById<RecyclerView>(R.id.rv_memory_shelf).adapter!!.itemCount)
        // Compiling also starts the reader, and that intent is reused to launch it here.
        val intent = shadowOf(s).nextStartedActivity

        val r = Robolectric.buildActivity(MemoryBookReaderActivity::class.java, intent).setup().get()
        val indicator = r.findViewById<TextView>(R.id.tv_reader_indicator)
        assertEquals("十二月", r.findViewById<TextView>(R.id.tv_reader_header).text.toString())
        // This book has three pages, and setCurrentItem(2) moves the indicator to page 3.
        assertEquals("第 1 / 3 页（左右滑动翻页）", indicator.text.toString())
        r.findViewById<ViewPager2>(R.id.vp_memory_pages).setCurrentItem(2, false); idle()
        assertEquals("第 3 / 3 页（左右滑动翻页）", indicator.text.toString())
        // Export copies exactly the store's summary text, which starts with the title in
        // book-title brackets.
        r.findViewById<View>(R.id.btn_reader_export).performClick()
        val clip = r.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals(FyMemoryBookStore.formatBookSummaryText(book), clip)
        assertTrue(clip.startsWith("《十二月》"))
        assertEquals("纪念册文字已复制到剪贴板", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun poolCutOffsFollowThePeriod() {
        val a = DiaryPetStore.addPet("豆包", "猫")
        val b = DiaryPetStore.addPet("团子", "狗")
        // The start of this month: the day is set to 1, then the time is cut to midnight.
        val monthStart = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1); timeInMillis = DiaryPetStore.startOfDay(timeInMillis)
        }.timeInMillis
        // Pool ids prefix the note, photo or milestone id with diary_, photo_ or ms_.
        fun note(pet: String, at: Long) = "diary_" + DiaryPetStore.addNote(pet, "记", "开心", eventDay = at).id
        fun photo(pet: String?, at: Long) = "photo_" + AlbumPhoto("p$at", "m", pet, "", "", "", false, at)
            .also { FamilyStore.addPhoto(it) }.id
        val inMonth = note(a.id, monthStart)
        val lastMonth = note(a.id, monthStart - day)
        val old = note(a.id, now - 100 * day)
        // Items of the second pet lie outside the requested pet set and never appear.
        note(b.id, now)
        // A photo with no pet counts as family material for any non-empty pet set.
        val familyPhoto = photo(null, now - 40 * day)
        photo(b.id, now)
        DiaryPetStore.ensureMilestonesForPet(a)
        // A milestone lit at 0 counts in every period, while one lit 100 days ago counts only in
        // ANNIVERSARY.
        light(a.id, 0, 0L)
        light(a.id, 1, now - 100 * day)
        val (undated, oldMs) = DiaryPetStore.getMilestonesForPet(a.id).take(2).map { "ms_" + it.id }
        fun pool(p: String) = FyMemoryBookStore.collectMaterialPool(p, setOf(a.id)).map { it.id }.toSet()
        // MONTH takes this month only; QUARTER adds last month and the 40-day-old family photo;
        // ANNIVERSARY adds the 100-day-old note and milestone.
        assertEquals(setOf(inMonth, undated), pool("MONTH"))
        assertEquals(setOf(inMonth, undated, lastMonth, familyPhoto), pool("QUARTER"))
        assertEquals(setOf(inMonth, undated, lastMonth, familyPhoto, old, oldMs), pool("ANNIVERSARY"))
        // An empty pet set yields an empty pool, even though a family photo exists.
        assertTrue(FyMemoryBookStore.collectMaterialPool("MONTH", emptySet()).isEmpty())
    }

    @Test
    fun draftIsRestoredUntilTheBookIsCompiled() {
        val a = DiaryPetStore.addPet("豆包", "猫")
        DiaryPetStore.addPet("团子", "狗")
        DiaryPetStore.addNote(a.id, "晒太阳", "开心")
        var s = studio()
        // The hint stays hidden while no draft exists.
        assertEquals(View.GONE, s.findViewById<View>(R.id.tv_memory_draft_hint).visibility)
        // Period chip 1, the pet chips and the title are changed without any save action.
        chip(s, R.id.ll_memory_period_chips, 1).performClick()
        chip(s, R.id.ll_memory_pet_chips, 1).performClick()
        chip(s, R.id.ll_memory_pet_chips, 0).performClick()
        s.findViewById<EditText>(R.id.et_memory_title).setText("草稿")

        // A new studio restores the draft: period chip 1, only pet chip 0 selected, and the title,
        // with the hint shown.
        s = studio()
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.tv_memory_draft_hint).visibility)
        assertTrue(chip(s, R.id.ll_memory_period_chips, 1).isSelected)
        assertFalse(chip(s, R.id.ll_memory_period_chips, 0).isSelected)
        assertTrue(chip(s, R.id.ll_memory_pet_chips, 0).isSelected)
        assertFalse(chip(s, R.id.ll_memory_pet_chips, 1).isSelected)
        assertEquals("草稿", s.findViewById<EditText>(R.id.et_memory_title).text.toString())
        compile(s)
        // The compiled book carries period QUARTER (chip 1) and only the first pet.
        assertEquals(listOf("QUARTER"), FyMemoryBookStore.books().map { it.period })
        assertEquals(listOf(listOf(a.id)), FyMemoryBookStore.books().map { it.petIds })

        // Compiling clears the draft, so the next studio returns to period chip 0 with an empty
        // title.
        s = studio()
        assertEquals(View.GONE, s.findViewById<View>(R.id.tv_memory_draft_hint).visibility)
        assertTrue(chip(s, R.id.ll_memory_period_chips, 0).isSelected)
        assertEquals("", s.findViewById<EditText>(R.id.et_memory_title).text.toString())
    }
}
