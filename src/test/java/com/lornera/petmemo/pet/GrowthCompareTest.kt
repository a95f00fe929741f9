/*
 * Exercises the growth tab's two-pet comparison: each pet's monthly counts, moods and scenes, the
 * weight chart in age and recent modes, the milestone stamp wall, and adding a weight. open()
 * builds MainActivity from whatever the stores hold and switches to the growth tab. Two spinners
 * pick pets A and B, and the chart is checked by counting or comparing pixel colours.
 */
package com.lornera.petmemo.pet

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.onboarding.OnboardingPrefs
import com.lornera.petmemo.util.DiaryPetStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Native graphics and a fixed xhdpi screen make the chart draw real pixels at a fixed size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GrowthCompareTest {
    private lateinit var act: MainActivity
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Each call rebuilds the activity from the stores, so calling it again after deleting a pet
     * shows the new state.
     */
    private fun open() {
        OnboardingPrefs.markCompleted()
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<View>(R.id.tab_growth).performClick(); idle()
    }
    private fun text(id: Int) = act.findViewById<TextView>(id).text.toString()
    private fun stampHost() = act.findViewById<LinearLayout>(R.id.ll_stamp_wall_host)
    /**
     * Child 0 of the host is the header text and child 1 is the row of stamps; the first child of
     * that row is the first milestone.
     */
    private fun firstStamp() = (stampHost().getChildAt(1) as LinearLayout).getChildAt(0)
    /**
     * Returns all pixels row by row so that two drawings can be compared or colours counted.
     */
    private fun chart(): IntArray {
        val c = act.findViewById<View>(R.id.view_weight_compare_chart)
        val bmp = Bitmap.createBitmap(c.width, c.height, Bitmap.Config.ARGB_8888)
        c.draw(Canvas(bmp))
        return IntArray(c.width * c.height).also { bmp.getPixels(it, 0, c.width, 0, 0, c.width, c.height) }
    }

    @Test
    fun comparesTwoPickedPetsDrawsWeightsAndLightsStamps() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        val a = DiaryPetStore.addPet("豆包", "猫", now - 200 * day)
        val b = DiaryPetStore.addPet("团子", "狗", now - 100 * day)
        DiaryPetStore.addNote(a.id, "散步", "开心", DiaryPetStore.SCENE_WALK)
        DiaryPetStore.addNote(a.id, "散步", "开心", DiaryPetStore.SCENE_WALK)
        DiaryPetStore.addNote(a.id, "吃饭", "平静", DiaryPetStore.SCENE_EAT)
        DiaryPetStore.addWeight(a.id, 3f, recordedAt = now - 90 * day)
        DiaryPetStore.addWeight(a.id, 4f, recordedAt = now - 10 * day)
        DiaryPetStore.addWeight(b.id, 6f, recordedAt = now - 60 * day)
        DiaryPetStore.addWeight(b.id, 7f, recordedAt = now - 5 * day)
        open()
        // Spinner B starts on the second pet, so the two sides differ.
        assertEquals(1, act.findViewById<Spinner>(R.id.spinner_pet_b).selectedItemPosition)
        assertEquals("豆包 本月记录 3 条", text(R.id.tv_month_count_a))
        assertEquals("豆包 本月最常见心情：开心", text(R.id.tv_top_mood_a))
        // All three notes fall in the latest of the four weeks.
        assertEquals("豆包 近四周（由远到近）：0 · 0 · 0 · 3 条", text(R.id.tv_week_counts_a))
        assertEquals("豆包 本月最常见场景：散步", text(R.id.tv_top_scene_a))
        assertEquals("团子 本月还没有心情记录", text(R.id.tv_top_mood_b))

        val byAge = chart()
        // Pet A's line is drawn in the brand colour and pet B's in mint, each covering more than
        // 50 pixels.
        assertTrue(byAge.count { it == act.getColor(R.color.brand_primary) } > 50)
        assertTrue(byAge.count { it == act.getColor(R.color.fy_accent_mint) } > 50)
        // Switching to recent mode moves the selected state between the mode buttons and redraws
        // the chart differently.
        act.findViewById<View>(R.id.btn_weight_mode_recent).performClick(); idle()
        assertTrue(act.findViewById<View>(R.id.btn_weight_mode_recent).isSelected)
        assertFalse(act.findViewById<View>(R.id.btn_weight_mode_age).isSelected)
        assertFalse(byAge.contentEquals(chart()))

        // Tapping the first stamp lights one milestone for pet A, and the header count becomes 1.
        firstStamp().performClick(); idle()
        assertEquals(1, DiaryPetStore.milestoneProgress(a.id).first)
        assertTrue((stampHost().getChildAt(0) as TextView).text.startsWith("豆包 · 已点亮 1 / "))

        // Swapping the spinners puts the second pet on the A side, so the weight sheet saves to
        // that pet.
        act.findViewById<Spinner>(R.id.spinner_pet_a).setSelection(1)
        act.findViewById<Spinner>(R.id.spinner_pet_b).setSelection(0); idle()
        assertEquals("团子 本月记录 0 条", text(R.id.tv_month_count_a))
        act.findViewById<View>(R.id.btn_growth_add_weight).performClick(); idle()
        val sheet = (act.supportFragmentManager.findFragmentByTag("WriteWeightSheet") as DialogFragment).dialog!!
        sheet.findViewById<EditText>(R.id.et_weight_kg).setText("7.5")
        sheet.findViewById<View>(R.id.btn_save_weight).performClick(); idle()
        // Weights come back newest first: the new 7.5 kg, then the reading from 5 days ago, then
        // the one from 60 days ago.
        assertEquals(listOf(7.5f, 7f, 6f), DiaryPetStore.getWeightsForPet(b.id).map { it.kg })
    }

    @Test
    fun stampUndoAndFewerThanTwoPets() {
        val a = DiaryPetStore.addPet("豆包", "猫")
        DiaryPetStore.addPet("团子", "狗")
        open()
        firstStamp().performClick(); idle()
        // A second tap undoes the stamp, clearing done and resetting doneAt to 0.
        firstStamp().performClick(); idle()
        val m = DiaryPetStore.getMilestonesForPet(a.id).first()
        assertFalse(m.done)
        assertEquals(0L, m.doneAt)
        assertTrue((stampHost().getChildAt(0) as TextView).text.startsWith("豆包 · 已点亮 0 / "))
        assertTrue((firstStamp() as TextView).text.endsWith("待点亮"))

        // With one pet left, the compare body is replaced by an empty state whose button adds a
        // pet. A name alone is enough to save, and with two pets the body returns.
        DiaryPetStore.deletePet(a.id)
        open()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.ll_compare_empty).visibility)
        assertEquals(View.GONE, act.findViewById<View>(R.id.ll_compare_body).visibility)
        act.findViewById<View>(R.id.btn_compare_add_pet).performClick(); idle()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.et_pet_name).setText("年糕")
        d.findViewById<View>(R.id.btn_form_ok).performClick(); idle()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.ll_compare_body).visibility)
        assertEquals(2, act.findViewById<Spinner>(R.id.spinner_pet_b).count)
    }
}
