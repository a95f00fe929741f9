/*
 * A four-page first-run guide in which a ViewPager2 shows each page's image, title and subtitle
 * through a small RecyclerView adapter. The page-change callback refreshes a row of dot views and
 * the next/skip buttons. Skip, back, and next on the last page all go through finishOnboarding,
 * which marks completion and closes with RESULT_OK. The sample-data entry instead seeds
 * FamilyStore, marks completion and opens MainActivity itself. The dots must be created before
 * updateIndicator runs, because it finds them by tag.
 */
package com.lornera.petmemo.ui.onboarding

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.util.FamilyStore
import com.lornera.petmemo.util.SystemBars

/**
 * 首次启动引导页（4 页）。
 */
class OnboardingActivity : AppCompatActivity() {

    /**
     * One guide page, held as drawable and string resource ids that the adapter resolves at bind
     * time.
     */
    data class OnboardingPage(
        val imageRes: Int,
        val titleRes: Int,
        val subtitleRes: Int
    )

    /**
     * List order sets the page positions; the last index (3 here) gets the start label and hides
     * the skip button.
     */
    private val pages: List<OnboardingPage> by lazy {
        listOf(
            OnboardingPage(R.drawable.fy_img_onboard_1, R.string.onboarding_title_1, R.string.onboarding_sub_1),
            OnboardingPage(R.drawable.fy_img_onboard_2, R.string.onboarding_title_2, R.string.onboarding_sub_2),
            OnboardingPage(R.drawable.fy_img_onboard_3, R.string.fy_onboard_title_3, R.string.fy_onboard_sub_3),
            OnboardingPage(R.drawable.fy_img_onboard_4, R.string.fy_onboard_title_4, R.string.fy_onboard_sub_4)
        )
    }

    /**
     * These are assigned in onCreate, and reading any of them before that throws.
     */
    private lateinit var pager: ViewPager2
    private lateinit var indicator: View
    private lateinit var nextButton: TextView
    private lateinit var skipButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_onboarding)

        // 系统返回键与"跳过"按钮行为对齐：用户随时可主动关闭引导页
        onBackPressedDispatcher.addCallback(this, backCallback)

        // 跳过按钮避开状态栏与左右系统栏
        skipButton = findViewById(R.id.btn_onboarding_skip)
        SystemBars.applySystemBarInsets(skipButton, top = true, horizontal = true)

        pager = findViewById(R.id.vp_onboarding)
        indicator = findViewById(R.id.ll_onboarding_indicator)
        nextButton = findViewById(R.id.btn_onboarding_next)

        // This must run before the first updateIndicator call, since that call looks the dots up
        // by the tags created here.
        setupIndicators()
        pager.adapter = OnboardingPagerAdapter(pages)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateIndicator(position)
                updateNextButton(position)
            }
        })

        skipButton.setOnClickListener { finishOnboarding() }
        nextButton.setOnClickListener {
            // With four pages, Next moves from index 2 to index 3, and on index 3 it finishes
            // instead.
            if (pager.currentItem < pages.size - 1) {
                pager.setCurrentItem(pager.currentItem + 1)
            } else {
                finishOnboarding()
            }
        }

        // "看看示例数据"入口：写入示例数据后直接进入首页
        val seedHere = TextView(this).apply {
            text = getString(R.string.fy_seed_sample)
            setTextColor(getColor(R.color.brand_primary))
            gravity = Gravity.CENTER
            // The 12dp top padding is converted to pixels, so a density of 2.0 gives 24px.
            setPadding(0, (12 * resources.displayMetrics.density).toInt(), 0, 0)
            setOnClickListener {
                FamilyStore.seedSample()
                OnboardingPrefs.markCompleted()
                startActivity(Intent(this@OnboardingActivity, MainActivity::class.java))
                finish()
            }
        }
        // 把 seedHere 加到 nextButton 父容器的最前面
        (nextButton.parent as? ViewGroup)?.addView(seedHere, 0)

        // The first page's dots and labels are set directly, without relying on the callback to
        // fire.
        updateIndicator(0)
        updateNextButton(0)
    }

    /**
     * Property initializers run at construction, so this exists before onCreate registers it.
     * Because it is enabled, back always ends onboarding.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            finishOnboarding()
        }
    }

    /**
     * The indicator view is assumed to be a LinearLayout, and the cast throws otherwise. The end
     * margin goes only between dots, so four dots get three 6dp gaps.
     */
    private fun setupIndicators() {
        val layout = indicator as LinearLayout
        layout.removeAllViews()
        val gap = (6 * resources.displayMetrics.density).toInt()
        for (i in pages.indices) {
            val dot = View(this).apply {
                tag = "dot_$i"
                // 8dp 圆点
                layoutParams = LinearLayout.LayoutParams((8 * resources.displayMetrics.density).toInt(),
                    (8 * resources.displayMetrics.density).toInt()).also {
                    if (i < pages.size - 1) it.marginEnd = gap
                }
                setBackgroundResource(R.drawable.bg_dot_inactive)
            }
            layout.addView(dot)
        }
    }

    private fun updateIndicator(position: Int) {
        for (i in pages.indices) {
            // A dot that cannot be found by its tag is skipped rather than failing.
            val dot = indicator.findViewWithTag<View>("dot_$i") ?: continue
            dot.setBackgroundResource(
                if (i == position) R.drawable.bg_dot_active else R.drawable.bg_dot_inactive
            )
        }
    }

    private fun updateNextButton(position: Int) {
        nextButton.text = getString(
            if (position == pages.size - 1) R.string.onboarding_start else R.string.onboarding_next
        )
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift on the
        // last page.
        skipButton.visibility = if (position == pages.size - 1) View.INVISIBLE else View.VISIBLE
    }

    private fun finishOnboarding() {
        OnboardingPrefs.markCompleted()
        // The companion start() uses plain startActivity, so a caller launching it that way
        // receives no result.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private class OnboardingPagerAdapter(
        private val pages: List<OnboardingPage>
    ) : RecyclerView.Adapter<OnboardingPagerAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_onboarding_page, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(pages[position])
        }

        override fun getItemCount(): Int = pages.size

        /**
         * The three child views are looked up once per holder and reused on every bind.
         */
        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val imageView: ImageView = itemView.findViewById(R.id.iv_onboarding_image)
            private val titleView: TextView = itemView.findViewById(R.id.tv_onboarding_title)
            private val subView: TextView = itemView.findViewById(R.id.tv_onboarding_subtitle)

            fun bind(page: OnboardingPage) {
                imageView.setImageResource(page.imageRes)
                titleView.setText(page.titleRes)
                subView.setText(page.subtitleRes)
            }
        }
    }

    companion object {
        /**
         * This launches the guide without requesting a result.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, OnboardingActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
