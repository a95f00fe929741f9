/*
 * Builds one bottom navigation tab in code as a vertical column: a thin indicator bar, an icon, a
 * single-line label and a count badge. bind sets the icon and label, and setBadge shows or hides
 * the badge. The View's own selected flag drives the look through applySelectedState, which both
 * bind and the setSelected override call. The two colors it uses are read once in init and reused
 * by every later state change.
 */
package com.lornera.petmemo.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lornera.petmemo.R

class FyBottomNavItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val iconView: ImageView
    private val textView: TextView
    private val badgeView: TextView
    private val indicator: View
    private val inkSoft: Int
    private val brandPrimary: Int

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        val typedValue = TypedValue()
        // The ripple background is applied only if the theme resolves selectableItemBackground;
        // otherwise the item has no pressed-state drawable.
        if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)) {
            background = ContextCompat.getDrawable(context, typedValue.resourceId)
        }
        inkSoft = ContextCompat.getColor(context, R.color.fy_ink_soft)
        brandPrimary = ContextCompat.getColor(context, R.color.brand_primary)

        setPadding(0, dp(4), 0, dp(6))

        indicator = View(context).apply {
            layoutParams = LayoutParams(dp(24), dp(2)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            background = ContextCompat.getDrawable(context, R.drawable.fy_bg_nav_indicator)
            // INVISIBLE rather than GONE keeps the 2dp bar's height reserved, so the icon and
            // label do not shift when selection toggles.
            visibility = INVISIBLE
        }
        addView(indicator)

        val iconSize = resources.getDimensionPixelSize(R.dimen.tab_icon_size)
        iconView = ImageView(context).apply {
            layoutParams = LayoutParams(iconSize, iconSize).apply {
                topMargin = dp(6)
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        addView(iconView)

        textView = TextView(context).apply {
            textSize = 11f
            setIncludeFontPadding(false)
            setSingleLine(true)
            setTextColor(inkSoft)
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(2)
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        addView(textView)

        badgeView = TextView(context).apply {
            textSize = 9f
            setTextColor(ContextCompat.getColor(context, R.color.white))
            background = ContextCompat.getDrawable(context, R.drawable.fy_bg_nav_badge)
            setPadding(dp(4), dp(1), dp(4), dp(1))
            // Starts GONE so it takes no space until setBadge gets a positive count; being added
            // last, it sits below the label, aligned to the end edge.
            visibility = GONE
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.END
            }
        }
        addView(badgeView)
    }

    fun bind(iconRes: Int, text: CharSequence) {
        iconView.setImageResource(iconRes)
        textView.text = text
        applySelectedState()
    }

    fun setBadge(count: Int) {
        if (count <= 0) {
            badgeView.visibility = GONE
            return
        }
        badgeView.visibility = VISIBLE
        // Counts above 99 are capped in the text, e.g. 5 shows "5" and 150 shows "99+"; zero or a
        // negative count hides the badge above.
        badgeView.text = if (count > 99) "99+" else count.toString()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        applySelectedState()
    }

    /**
     * Reads isSelected at call time, so it must run after the flag changes, as setSelected does by
     * calling super first.
     */
    private fun applySelectedState() {
        indicator.visibility = if (isSelected) VISIBLE else INVISIBLE
        iconView.setColorFilter(if (isSelected) brandPrimary else inkSoft)
        textView.setTextColor(inkSoft)
    }

    /**
     * Converts dp to pixels and truncates, e.g. at density 2.625, dp(6) is 15.75 and becomes 15.
     */
    private fun dp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics,
        ).toInt()
    }
}
