/*
 * Checks OnboardingActivity's ways out: paging with the next button, skip, back and the
 * sample-data button. Each of them must finish the activity and set OnboardingPrefs as completed.
 * The sample-data path also seeds FamilyStore and starts MainActivity.
 */
package com.lornera.petmemo.start

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.onboarding.OnboardingActivity
import com.lornera.petmemo.ui.onboarding.OnboardingPrefs
import com.lornera.petmemo.util.FamilyStore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private fun open() = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun nextWalksToLastPageWhoseStartFinishes() {
        val a = open()
        val next = a.findViewById<TextView>(R.id.btn_onboarding_next)
        val pager = a.findViewById<ViewPager2>(R.id.vp_onboarding)
        val skip = a.findViewById<View>(R.id.btn_onboarding_skip)
        // Three taps move from page 0 to page 3; before each one the button still says next and
        // skip is visible.
        repeat(3) {
            assertEquals(a.getString(R.string.onboarding_next), next.text.toString())
            assertEquals(View.VISIBLE, skip.visibility)
            next.performClick(); idle()
        }
        // Page index 3 is the last, where the button turns into start and skip becomes INVISIBLE
        // rather than GONE.
        assertEquals(3, pager.currentItem)
        assertEquals(a.getString(R.string.onboarding_start), next.text.toString())
        assertEquals(View.INVISIBLE, skip.visibility)
        assertFalse(a.isFinishing)
        next.performClick()
        assertTrue(a.isFinishing)
        assertTrue(OnboardingPrefs.isCompleted())
    }

    @Test
    fun skipAndBackFinishAndMarkCompleted() {
        val a = open()
        a.findViewById<View>(R.id.btn_onboarding_skip).performClick()
        assertTrue(a.isFinishing)
        assertTrue(OnboardingPrefs.isCompleted())
        // Clearing the petmemo_store preferences resets the completed flag, so the back-press
        // check that follows starts from a clean state.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("petmemo_store", 0).edit().clear().commit()
        assertFalse(OnboardingPrefs.isCompleted())
        val b = open()
        b.onBackPressedDispatcher.onBackPressed()
        assertTrue(b.isFinishing)
        assertTrue(OnboardingPrefs.isCompleted())
    }

    @Test
    fun seeSampleDataSeedsAndOpensMain() {
        val a = open()
        // The sample-data button is taken as the first child of the next button's parent.
        val seed = (a.findViewById<View>(R.id.btn_onboarding_next).parent as ViewGroup).getChildAt(0) as TextView
        assertEquals(a.getString(R.string.fy_seed_sample), seed.text.toString())
        seed.performClick()
        // Sample seeding must add four family members and some rotation tasks before MainActivity
        // is started.
        assertEquals(4, FamilyStore.members().size)
        assertTrue(FamilyStore.rotationTasks().isNotEmpty())
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        assertTrue(OnboardingPrefs.isCompleted())
    }
}
