/*
 * Sets a tab page's background image, promo image, title and subtitle from resource ids. Each
 * lookup uses a safe call, so a layout missing any of these views just skips that one.
 */
package com.lornera.petmemo.ui.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lornera.petmemo.R

/**
 * Tab 页顶部宣传头（view_tab_promo_header）与整页背景图的填充。
 */
object TabDecor {

    fun bind(root: View, bgResId: Int, titleImageResId: Int, titleStringResId: Int, subtitleStringResId: Int) {
        root.findViewById<ImageView>(R.id.iv_tab_bg)?.setImageResource(bgResId)
        root.findViewById<ImageView>(R.id.iv_tab_promo_image)?.setImageResource(titleImageResId)
        root.findViewById<TextView>(R.id.tv_tab_promo_title)?.setText(titleStringResId)
        root.findViewById<TextView>(R.id.tv_tab_promo_subtitle)?.setText(subtitleStringResId)
    }
}
