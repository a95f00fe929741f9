/*
 * Checks the social profile sheet opened from the pet tab: toggling personality tags, adding the
 * other pet as a companion, and drawing that companion in the sheet's graph. Two pets are added
 * and the sheet is opened for the first, with the second as the only possible companion. The graph
 * is drawn into a bitmap and pixels of the mint accent colour are counted, so the companion is
 * checked in rendered output rather than through view state. The sheet is then closed and opened
 * again to show that tags and companion come back from FamilyStore.
 */
package com.lornera.petmemo.pet

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.onboarding.OnboardingPrefs
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.FamilyStore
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

/**
 * A fixed screen size and density give the graph the same measured size on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SocialProfileTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun tagsAreToggledAndKeptAndTheCompanionIsDrawn() {
        OnboardingPrefs.markCompleted()
        val a = DiaryPetStore.addPet("豆包", "猫")
        val b = DiaryPetStore.addPet("团子", "狗")
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<View>(R.id.tab_pet).performClick(); idle()
        // Opens the sheet through its button and returns the dialog's decor view, so views inside
        // the dialog can be found.
        fun sheet(): View {
            act.findViewById<View>(R.id.btn_social_profile).performClick(); idle()
            return (act.supportFragmentManager.findFragmentByTag("social_profile") as DialogFragment).dialog!!.window!!.decorView
        }
        // Picks the tag TextView whose text is t; first() throws if no tag has that text.
        fun tag(v: View, t: String) = (0 until v.findViewById<LinearLayout>(R.id.ll_personality_tags).childCount)
            .map { v.findViewById<LinearLayout>(R.id.ll_personality_tags).getChildAt(it) as TextView }.first { it.text == t }
        // Draws the graph view into an ARGB_8888 bitmap the size of the view and counts pixels
        // exactly equal to the mint accent colour.
        fun mintPixels(v: View): Int {
            val g = v.findViewById<View>(R.id.graph)
            val bmp = Bitmap.createBitmap(g.width, g.height, Bitmap.Config.ARGB_8888)
            g.draw(Canvas(bmp))
            val px = IntArray(g.width * g.height).also { bmp.getPixels(it, 0, g.width, 0, 0, g.width, g.height) }
            return px.count { it == act.getColor(R.color.fy_accent_mint) }
        }

        var v = sheet()
        // 黏人 is turned on and then off again while 活泼 stays on, so only 活泼 must remain.
        listOf("黏人", "活泼", "黏人").forEach { tag(v, it).performClick() }
        assertEquals(listOf(listOf("活泼")), FamilyStore.socialProfiles(a.id).map { it.personalityTags })
        // No companion yet, so the graph must draw no mint at all.
        assertEquals(0, mintPixels(v))
        v.findViewById<View>(R.id.btn_add_companion).performClick(); idle()
        assertTrue(FamilyStore.socialProfiles(a.id).any { it.companionPetId == b.id && it.companionName == "团子" })
        // More than 100 mint pixels are taken as proof that the companion is drawn.
        assertTrue(mintPixels(v) > 100)

        (act.supportFragmentManager.findFragmentByTag("social_profile") as DialogFragment).dismiss(); idle()
        // A fresh sheet must read back the saved tags and still draw the companion.
        v = sheet()
        assertTrue(tag(v, "活泼").isSelected)
        assertFalse(tag(v, "黏人").isSelected)
        assertTrue(mintPixels(v) > 100)
    }
}
