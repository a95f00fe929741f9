/*
 * Hosts the five bottom-navigation tabs in one container, adding each tab's fragment the first
 * time it is chosen and afterwards only toggling its visibility. Every tab change goes through
 * switchTab, which finds the tab's tag in TABS, hides each other tagged fragment, then shows or
 * adds the target and marks it selected in the bar. currentTabId is saved in the instance bundle
 * and restored on recreation. Badge counts are read from FamilyStore on create, on resume and when
 * the family tab opens.
 */
package com.lornera.petmemo.ui.main

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.widget.FyBottomNavItemView
import com.lornera.petmemo.util.FamilyStore
import com.lornera.petmemo.util.SystemBars

/**
 * 首页外壳：中心内容区为单 Activity [Fragment] 容器，使用 hide/show 保持
 * 各 Tab 状态且避免重复创建。隐藏的 Tab 停在 STARTED，显示的 Tab 升到 RESUMED，
 * 所以再次显示时会重新走 onResume 刷新数据。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Resource id of the shown tab, persisted under KEY_TAB_ID.
     */
    private var currentTabId = R.id.tab_home

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_main)

        SystemBars.applySystemBarInsets(findViewById<View>(R.id.fragment_container), top = true)
        SystemBars.applySystemBarInsets(findViewById<View>(R.id.bottom_nav_bar), bottom = true)

        TABS.forEach { tab ->
            val item = findViewById<FyBottomNavItemView>(tab.id)
            item.bind(tab.iconRes, getString(tab.labelRes))
            item.setOnClickListener { switchTab(tab.id) }
        }

        // On a fresh start the container is empty, so home is added; on recreation the
        // FragmentManager restores the fragments itself, so only the saved selection is reapplied
        // to the bar.
        if (savedInstanceState == null) {
            switchTab(R.id.tab_home)
        } else {
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_home)
            updateNavSelection(currentTabId)
        }

        refreshBadges()
    }

    override fun onResume() {
        super.onResume()
        // Counts can change while another screen is in front, so badges are re-read on each
        // resume.
        refreshBadges()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    /** 切换到指定 Tab，并同步底栏选中状态。 */
    fun selectTab(tabId: Int) {
        switchTab(tabId)
    }

    /** 根据 [FamilyStore] 刷新底栏角标。 */
    private fun refreshBadges() {
        findViewById<FyBottomNavItemView>(R.id.tab_home)?.setBadge(FamilyStore.pendingTaskCountToday())
        findViewById<FyBottomNavItemView>(R.id.tab_family)?.setBadge(FamilyStore.unreadFeedCount())
    }

    private fun switchTab(tabId: Int) {
        // An id missing from TABS yields null and the switch does nothing.
        val targetTag = tagFor(tabId) ?: return
        // A screen opened over the tabs (mood report, album, expenses, profile) sits on the back
        // stack; it is closed first so that the chosen tab shows alone.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val targetFragment = supportFragmentManager.findFragmentByTag(targetTag)
        // Reselecting the visible tab returns here, after the back stack pop, so tapping the
        // current tab still closes a screen opened over it.
        if (targetFragment != null && targetFragment.isVisible && currentTabId == tabId) {
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        ALL_TAGS.forEach { tag ->
            val f = supportFragmentManager.findFragmentByTag(tag)
            // The identity check skips only the target; every other existing tab is hidden,
            // visible or not.
            if (f != null && f !== targetFragment) transaction.hide(f).setMaxLifecycle(f, Lifecycle.State.STARTED)
        }
        if (targetFragment == null) {
            // On a tab's first visit its factory builds the fragment, added under its tag so later
            // switches find it by tag.
            transaction.add(R.id.fragment_container, createFragment(tabId), targetTag)
        } else {
            transaction.show(targetFragment).setMaxLifecycle(targetFragment, Lifecycle.State.RESUMED)
        }
        // commit runs asynchronously, so the fragments change after this method returns while the
        // selection updates at once.
        transaction.commit()

        currentTabId = tabId
        updateNavSelection(tabId)

        // Opening the family tab clears its unread feed, then badges are re-read so that badge
        // drops immediately.
        if (tabId == R.id.tab_family) {
            FamilyStore.clearUnreadFeed()
            refreshBadges()
        }
    }

    private fun updateNavSelection(selectedTabId: Int) {
        TABS.forEach { tab ->
            findViewById<FyBottomNavItemView>(tab.id).isSelected = tab.id == selectedTabId
        }
    }

    private fun createFragment(tabId: Int): Fragment {
        // Throws for an id with no TABS entry; switchTab never gets here with one because tagFor
        // returns null first.
        return TABS.firstOrNull { it.id == tabId }?.factory?.invoke()
            ?: error("Unknown tab id: $tabId")
    }

    private fun tagFor(tabId: Int): String? = TABS.firstOrNull { it.id == tabId }?.tag

    private data class Tab(
        val id: Int,
        val tag: String,
        val iconRes: Int,
        val labelRes: Int,
        val factory: () -> Fragment
    )

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"

        /**
         * Each id must exist in activity_main, since onCreate and updateNavSelection use
         * findViewById without null checks.
         */
        private val TABS = listOf(
            Tab(R.id.tab_home, "tag_home", R.drawable.fy_ic_nav_home, R.string.fy_tab_home) { FamilyHomeFragment() },
            Tab(R.id.tab_diary, "tag_diary", R.drawable.fy_ic_nav_diary, R.string.fy_tab_diary) { DiaryFeedFragment() },
            Tab(R.id.tab_pet, "tag_pet", R.drawable.fy_ic_nav_pet, R.string.fy_tab_pet) { PetArchiveFragment() },
            Tab(R.id.tab_growth, "tag_growth", R.drawable.fy_ic_nav_growth, R.string.fy_tab_growth) { GrowthCompareFragment() },
            Tab(R.id.tab_family, "tag_family", R.drawable.fy_ic_nav_family, R.string.fy_tab_family) { FamilyManageFragment() },
        )

        private val ALL_TAGS = TABS.map { it.tag }
    }
}
