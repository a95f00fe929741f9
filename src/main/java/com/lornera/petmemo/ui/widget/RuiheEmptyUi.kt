/*
 * Stateless helpers that fill empty-state views: hero texts, numbered step rows and seven faded
 * placeholder week bars. Both list helpers clear the container first, so calling them again
 * replaces the rows instead of appending.
 */
package com.lornera.petmemo.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lornera.petmemo.R

/**
 * 空状态：插画标题、编号步骤与淡色占位周柱。
 */
object RuiheEmptyUi {

    fun bindHero(hero: View, titleRes: Int, subRes: Int) {
        hero.findViewById<TextView>(R.id.tv_empty_hero_title).setText(titleRes)
        hero.findViewById<TextView>(R.id.tv_empty_hero_sub).setText(subRes)
    }

    /** steps：(标题, 说明) 字符串资源对，按顺序编号 1、2、3… */
    fun fillSteps(container: LinearLayout, inflater: LayoutInflater, steps: List<Pair<Int, Int>>) {
        container.removeAllViews()
        steps.forEachIndexed { index, (titleRes, descRes) ->
            val item = inflater.inflate(R.layout.item_ruihe_hint_step, container, false)
            // The index is zero-based, so the first pair shows 1.
            item.findViewById<TextView>(R.id.tv_step_index).text = (index + 1).toString()
            item.findViewById<TextView>(R.id.tv_step_title).setText(titleRes)
            item.findViewById<TextView>(R.id.tv_step_desc).setText(descRes)
            container.addView(item)
        }
    }

    /** 七根高低不一的淡色柱，示意记录后的一周分布。 */
    fun renderGhostWeekBars(container: LinearLayout, inflater: LayoutInflater) {
        container.removeAllViews()
        val density = container.resources.displayMetrics.density
        // zip pairs each day label with a height in dp, in order, giving seven bars.
        listOf("一", "二", "三", "四", "五", "六", "日").zip(listOf(20, 36, 28, 52, 24, 44, 32)).forEach { (day, heightDp) ->
            val bar = inflater.inflate(R.layout.item_week_bar, container, false)
            bar.findViewById<TextView>(R.id.tv_week_bar_label).text = day
            // The count text is blanked, so placeholders show no numbers.
            bar.findViewById<TextView>(R.id.tv_week_bar_count).text = ""
            bar.findViewById<View>(R.id.view_week_bar).apply {
                // Converted from dp with density before the bar is added: 52 dp at xhdpi (2.0)
                // becomes 104 px.
                layoutParams.height = (heightDp * density).toInt()
                alpha = 0.25f
            }
            container.addView(bar)
        }
    }
}
