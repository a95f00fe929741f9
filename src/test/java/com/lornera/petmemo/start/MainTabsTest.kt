package com.lornera.petmemo.start

import android.os.Looper
import android.view.View
import android.widget.TextView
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

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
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
    private fun badge(a: MainActivity, id: Int) = a.findViewById<FyBottomNavItemView>(id).getChildAt(3) as TextView
    private fun shown(a: MainActivity) = a.supportFragmentManager.fragments.filter { it.isVisible }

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
        walkTabs(main().get())
        DiaryPetStore.addPet("豆包", "猫")
        FamilyStore.seedSample()
        walkTabs(main().get())
    }

    @Test
    fun badgesCountPendingTasksAndUnreadAlbumUntilFamilyOpened() {
        DiaryPetStore.addPet("豆包", "猫")
        FamilyStore.seedSample()
        val c = main()
        val a = c.get()
        assertEquals("4", badge(a, R.id.tab_home).text.toString())
        assertEquals("3", badge(a, R.id.tab_family).text.toString())
        val task = FamilyStore.todayAllRotation().first()
        FamilyStore.completeRotation(task.id, task.memberId)
        c.pause().resume()
        assertEquals("3", badge(a, R.id.tab_home).text.toString())
        click(a, R.id.tab_family)
        assertEquals(View.GONE, badge(a, R.id.tab_family).visibility)
        assertEquals(0, FamilyStore.unreadFeedCount())
        val b = c.recreate().get()
        assertEquals(View.GONE, badge(b, R.id.tab_family).visibility)
        assertTrue(b.findViewById<View>(R.id.tab_family).isSelected)
        val item = b.findViewById<FyBottomNavItemView>(R.id.tab_pet)
        item.setBadge(99); assertEquals("99", badge(b, R.id.tab_pet).text.toString())
        item.setBadge(150); assertEquals("99+", badge(b, R.id.tab_pet).text.toString())
        item.setBadge(0); assertEquals(View.GONE, badge(b, R.id.tab_pet).visibility)
    }
}
