/*
 * Checks MainActivity's bottom navigation: each tab shows its own fragment, switching tabs keeps
 * fragment instances, badges follow store counts, and tabs reflect data changed elsewhere. The
 * tabs list pairs each nav item id with the fragment class it must show, and walkTabs checks that
 * pairing along with the selection state. main() marks onboarding completed before building the
 * activity, and click() drains the main looper after each tap. The tests also cover window insets
 * on the nav bar, badges after pause, resume and recreation, and closing a screen opened over the
 * tabs.
 */
package com.lornera.petmemo.start

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.main.*
import com.lornera.petmemo.ui.onboarding.OnboardingPrefs
import com.lornera.petmemo.ui.widget.FyBottomNavItemView
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.FamilyStore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    /**
     * Nav item ids in bar order, each paired with the fragment class its tap must show.
     */
    private val tabs = listOf(
        R.id.tab_home to FamilyHomeFragment::class.java, R.id.tab_diary to DiaryFeedFragment::class.java,
        R.id.tab_pet to PetArchiveFragment::class.java, R.id.tab_growth to GrowthCompareFragment::class.java,
        R.id.tab_family to FamilyManageFragment::class.java,
    )

    private fun main(): ActivityController<MainActivity> {
        OnboardingPrefs.markCompleted()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    private fun click(a: MainActivity, id: Int) { a.findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * The badge is read as child 3 of the nav item view.
     */
    private fun badge(a: MainActivity, id: Int) = a.findViewById<FyBottomNavItemView>(id).getChildAt(3) as TextView
    /**
     * Only fragments that are visible count, so hidden tab fragments are left out.
     */
    private fun shown(a: MainActivity) = a.supportFragmentManager.fragments.filter { it.isVisible }
    private fun <T : View> tabView(a: MainActivity, tag: String, id: Int): T =
        a.supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById(id)

    /**
     * Exactly one fragment may be visible at a time, and only the tapped item may be selected.
     * Home must come back as the same instance, and five fragments in total show that each tab's
     * fragment is kept rather than replaced.
     */
    private fun walkTabs(a: MainActivity) {
        val home = shown(a).single()
        assertTrue(home is FamilyHomeFragment)
        for ((id, cls) in tabs) {
            click(a, id)
            val f = shown(a).single()
            assertEquals(cls, f.javaClass)
            assertTrue(f.requireView().isShown)
            tabs.forEach { (other, _) -> assertEquals(other == id, a.findViewById<View>(other).isSelected) }
        }
        click(a, R.id.tab_home)
        assertSame(home, shown(a).single())
        assertEquals(5, a.supportFragmentManager.fragments.size)
    }

    @Test
    fun eachTabOpensItsScreenAndKeepsItsInstance() {
        val a = main().get()
        val nav = a.findViewById<View>(R.id.bottom_nav_bar)
        // The system bars report 50 px at the top and 30 px at the bottom; the nav bar must take
        // only the bottom 30 as padding and keep a top padding of 0.
        ViewCompat.dispatchApplyWindowInsets(nav, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 50, 0, 30)).build())
        assertEquals(0 to 30, nav.paddingTop to nav.paddingBottom)
        walkTabs(a)
        DiaryPetStore.addPet("豆包", "猫")
        FamilyStore.seedSample()
        // The walk is run again on a new activity after a pet and sample family data exist, so
        // populated screens keep the same behaviour.
        walkTabs(main().get())
    }

    @Test
    fun badgesCountPendingTasksAndUnreadAlbumUntilFamilyOpened() {
        DiaryPetStore.addPet("豆包", "猫")
        FamilyStore.seedSample()
        val c = main()
        val a = c.get()
        // After seeding, the home badge is expected to read 4 and the family badge 3.
        assertEquals("4", badge(a, R.id.tab_home).text.toString())
        assertEquals("3", badge(a, R.id.tab_family).text.toString())
        val task = FamilyStore.todayAllRotation().first()
        FamilyStore.completeRotation(task.id, task.memberId)
        // Completing one rotation task drops the home badge from 4 to 3, and the pause and resume
        // cycle is what refreshes it.
        c.pause().resume()
        assertEquals("3", badge(a, R.id.tab_home).text.toString())
        // Opening the family tab hides its badge and sets the unread count to 0.
        click(a, R.id.tab_family)
        assertEquals(View.GONE, badge(a, R.id.tab_family).visibility)
        assertEquals(0, FamilyStore.unreadFeedCount())
        // After recreation the family badge must stay hidden and the family tab must stay
        // selected.
        val b = c.recreate().get()
        assertEquals(View.GONE, badge(b, R.id.tab_family).visibility)
        assertTrue(b.findViewById<View>(R.id.tab_family).isSelected)
        val item = b.findViewById<FyBottomNavItemView>(R.id.tab_pet)
        // Counts up to 99 are shown as they are, anything larger as 99+, and 0 hides the badge.
        item.setBadge(99); assertEquals("99", badge(b, R.id.tab_pet).text.toString())
        item.setBadge(150); assertEquals("99+", badge(b, R.id.tab_pet).text.toString())
        item.setBadge(0); assertEquals(View.GONE, badge(b, R.id.tab_pet).visibility)
    }

    @Test
    fun aTabShownAgainShowsWhatAnotherTabChanged() {
        DiaryPetStore.addPet("豆包", "猫")
        val a = main().get()
        // Every tab is visited first, so each fragment already exists before the pet is added from
        // home.
        listOf(R.id.tab_diary, R.id.tab_pet, R.id.tab_family, R.id.tab_home).forEach { click(a, it) }
        click(a, R.id.btn_add_pet_chip)
        ShadowDialog.getLatestDialog().run {
            findViewById<EditText>(R.id.et_pet_name).setText("旺财"); findViewById<View>(R.id.btn_form_ok).performClick()
        }
        click(a, R.id.tab_diary)
        // The chips list both pets and mark 旺财, the current pet that the write button saves under.
        val chips = tabView<RecyclerView>(a, "tag_diary", R.id.rv_diary_pet_chips).children
            .map { it.findViewById<TextView>(R.id.tv_pet_chip) }.map { it.text.toString() + if (it.isSelected) "*" else "" }
        assertEquals(listOf("豆包", "旺财*"), chips.toList())
        click(a, R.id.tab_pet)
        assertEquals("旺财", tabView<TextView>(a, "tag_pet", R.id.tv_pet_name).text.toString())
        click(a, R.id.tab_family)
        // The family tab's stats line must count the pet added on home together with the first
        // one.
        assertEquals("已添加 2 只宠物 · 共 0 篇日记", tabView<TextView>(a, "tag_family", R.id.tv_mine_stats).text.toString())
    }

    @Test
    fun aTabTapClosesAScreenOpenedOverTheTabs() {
        val a = main().get()
        // The first pass taps the diary tab itself and the second taps the pet tab, so both the
        // same tab and another tab must close the mood report and empty the back stack.
        for (tab in listOf(R.id.tab_diary, R.id.tab_pet)) {
            click(a, R.id.tab_diary)
            click(a, R.id.btn_mood_report)
            click(a, tab)
            assertEquals(tabs.toMap()[tab], shown(a).single().javaClass)
            assertEquals(0, a.supportFragmentManager.backStackEntryCount)
        }
    }
}
