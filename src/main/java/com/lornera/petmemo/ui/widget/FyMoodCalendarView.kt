/*
 * Draws one colored square per entry of the given map, in the map's iteration order, seven squares
 * to a row; each square's color comes from that entry's key.
 */
package com.lornera.petmemo.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.lornera.petmemo.R

class FyMoodCalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var moodByKey: Map<String, Int> = emptyMap()
    private val block = resources.getDimensionPixelSize(R.dimen.mood_block_size)
    private val gap = resources.getDimensionPixelSize(R.dimen.mood_block_gap)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setData(month: String, distribution: Map<String, Int>) {
        moodByKey = distribution
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Blocks start one gap in from the edges; with block 20 and gap 4, the eighth entry wraps
        // to x 4, y 28.
        var x = gap.toFloat()
        var y = gap.toFloat()
        moodByKey.entries.toList().forEachIndexed { index, entry ->
            paint.color = moodColor(entry.key)
            canvas.drawRect(x, y, x + block, y + block, paint)
            x += (block + gap).toFloat()
            // Wrap to a new row after every seven blocks
            if ((index + 1) % 7 == 0) {
                x = gap.toFloat()
                y += (block + gap).toFloat()
            }
        }
    }

    private fun moodColor(mood: String): Int {
        // Keys in the first list map to mint, keys in the second to coral, and any other key to
        // sun.
        val res = when (mood) {
            "开心", "兴奋", "粘人" -> R.color.fy_accent_mint
            "焦虑", "生气", "蔫了", "难受" -> R.color.fy_accent_coral
            else -> R.color.fy_accent_sun
        }
        return ContextCompat.getColor(context, res)
    }
}
