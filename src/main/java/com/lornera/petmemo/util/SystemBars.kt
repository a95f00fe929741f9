/*
 * Two helpers used as a pair: enableEdgeToEdge lets the window draw behind the bars and picks icon
 * colours, and applySystemBarInsets adds bar sizes back as padding on a chosen view. The
 * activities here call the first before setContentView.
 */
package com.lornera.petmemo.util

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 沉浸式系统栏：内容画到状态栏与导航栏之下，再由 [applySystemBarInsets] 按需补回内边距。
 */
object SystemBars {

    /** @param lightStatusIcons true = 浅色（白色）图标，用于深色背景；false = 深色图标 */
    fun enableEdgeToEdge(activity: Activity, lightStatusIcons: Boolean = false) {
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Light appearance means dark icons, hence the negation: lightStatusIcons true sets
            // both flags false.
            isAppearanceLightStatusBars = !lightStatusIcons
            isAppearanceLightNavigationBars = !lightStatusIcons
        }
    }

    /** 在 view 原有内边距之上叠加所选方向的系统栏高度。 */
    fun applySystemBarInsets(
        view: View,
        top: Boolean = false,
        bottom: Boolean = false,
        horizontal: Boolean = false,
    ) {
        // Captured once outside the listener, so each inset dispatch adds bar sizes to the
        // original padding instead of stacking them.
        val start = view.paddingLeft
        val startTop = view.paddingTop
        val end = view.paddingRight
        val startBottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                start + if (horizontal) bars.left else 0,
                startTop + if (top) bars.top else 0,
                end + if (horizontal) bars.right else 0,
                startBottom + if (bottom) bars.bottom else 0,
            )
            // Returned unconsumed, so child views still receive the insets.
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
