/*
 * Custom line chart for two weight series on one shared scale. setData replaces the names, series
 * and x label and invalidates. onDraw draws the legend and axes first. When any point exists, it
 * maps both series through common min and max bounds so their lines are directly comparable. Each
 * series is then drawn as segments plus dots in its own colour.
 */
package com.lornera.petmemo.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R

/**
 * 两只宠物的体重折线：共用 x（月龄或记录序号）与 y（kg）坐标轴，顶部图例。
 */
class FyWeightCompareChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Only xMonthAge and yKg are plotted; segments join points in list order, not in x order.
     */
    data class Point(val xMonthAge: Float, val yKg: Float, val label: String)

    private var nameA = ""
    private var nameB = ""
    private var seriesA: List<Point> = emptyList()
    private var seriesB: List<Point> = emptyList()
    private var xLabel = ""

    private val density = resources.displayMetrics.density
    private val colorA = ContextCompat.getColor(context, R.color.brand_primary)
    private val colorB = ContextCompat.getColor(context, R.color.fy_accent_mint)
    private val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.fy_paper_line)
        strokeWidth = 1.5f * density
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * density
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.fy_ink_soft)
        textSize = 11f * density
    }

    fun setData(nameA: String, seriesA: List<Point>, nameB: String, seriesB: List<Point>, xLabel: String) {
        this.nameA = nameA
        this.seriesA = seriesA
        this.nameB = nameB
        this.seriesB = seriesB
        this.xLabel = xLabel
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pad = 12f * density
        val legendH = 20f * density
        // The extra 28dp left of the y axis holds the max and min labels drawn at x = pad.
        val left = pad + 28f * density
        val top = pad + legendH
        val right = width - pad
        // The 14dp under the x axis holds the x label drawn at height − pad.
        val bottom = height - pad - 14f * density

        // 图例
        var lx = left
        for ((name, color) in listOf(nameA to colorA, nameB to colorB)) {
            dotPaint.color = color
            canvas.drawCircle(lx + 5f * density, pad + 6f * density, 5f * density, dotPaint)
            canvas.drawText(name, lx + 14f * density, pad + 10f * density, textPaint)
            // Advances past the dot and the measured name, so B's legend starts clear of A's text.
            lx += 24f * density + textPaint.measureText(name)
        }

        canvas.drawLine(left, bottom, right, bottom, axisPaint)
        canvas.drawLine(left, top, left, bottom, axisPaint)
        canvas.drawText(xLabel, right - textPaint.measureText(xLabel), height - pad, textPaint)

        val all = seriesA + seriesB
        // The legend and axes still draw with no data; only scaling and the series are skipped.
        if (all.isEmpty()) return
        val minX = all.minOf { it.xMonthAge }
        val maxX = all.maxOf { it.xMonthAge }
        val minY = all.minOf { it.yKg }
        val maxY = all.maxOf { it.yKg }
        // A zero span, from a single point or equal values, becomes 1 to avoid dividing by zero;
        // those points then sit on the left or bottom edge.
        val spanX = (maxX - minX).takeIf { it > 0f } ?: 1f
        val spanY = (maxY - minY).takeIf { it > 0f } ?: 1f
        fun px(p: Point) = left + (p.xMonthAge - minX) / spanX * (right - left)
        // Canvas y grows downward, so weight is subtracted from bottom: with minY 3 and maxY 5, a
        // 4 kg point lands halfway up.
        fun py(p: Point) = bottom - (p.yKg - minY) / spanY * (bottom - top)

        // Only the max and min weights are labelled, rounded to one decimal.
        canvas.drawText("%.1f".format(maxY), pad, top + 4f * density, textPaint)
        canvas.drawText("%.1f".format(minY), pad, bottom, textPaint)

        for ((series, color) in listOf(seriesA to colorA, seriesB to colorB)) {
            linePaint.color = color
            dotPaint.color = color
            series.zipWithNext { a, b -> canvas.drawLine(px(a), py(a), px(b), py(b), linePaint) }
            series.forEach { canvas.drawCircle(px(it), py(it), 3.5f * density, dotPaint) }
        }
    }
}
