/*
 * Custom view drawing a radial graph: the pet is a centre circle and each named companion is a
 * node spaced evenly on an orbit, with the relation type written on each edge. bind stores the
 * data and invalidates. onDraw recomputes all geometry from the current size on every pass. Edges
 * are drawn before circles, so the discs cover the line ends.
 */
package com.lornera.petmemo.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R
import com.lornera.petmemo.data.DiaryPet
import com.lornera.petmemo.data.SocialProfile
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * 社交关系图：宠物居中，每个玩伴一个节点绕一圈，连线中点标出关系。
 */
class FyRelationGraphView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var petName = ""
    private var companions: List<SocialProfile> = emptyList()

    private val density = resources.displayMetrics.density
    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.brand_primary)
    }
    private val nodePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.fy_accent_mint)
    }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.fy_timeline_rail)
        strokeWidth = 2f * density
    }
    private val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.fy_ink)
        textSize = 12f * density
        textAlign = Paint.Align.CENTER
    }
    private val relationPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.fy_ink_soft)
        textSize = 11f * density
        textAlign = Paint.Align.CENTER
    }

    /** 只画有玩伴名字的档案；仅存性格标签的档案不成节点。 */
    fun bind(pet: DiaryPet, profiles: List<SocialProfile>) {
        petName = pet.name
        companions = profiles.filter { it.companionName.isNotBlank() }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val centerR = 30f * density
        val nodeR = 24f * density
        // The orbit keeps nodes inside the view: for a 300×400 px view at density 1, min(150, 200)
        // − 24 − 4 = 122.
        val orbit = min(cx, cy) - nodeR - 4f * density
        companions.forEachIndexed { i, profile ->
            val angle = -Math.PI / 2 + 2 * Math.PI * i / companions.size
            val nx = cx + orbit * cos(angle).toFloat()
            val ny = cy + orbit * sin(angle).toFloat()
            canvas.drawLine(cx, cy, nx, ny, edgePaint)
            // 关系写在两圆之间露出的那段连线正中，避免被圆盖住
            val mid = (centerR + (orbit - nodeR - centerR) / 2) / orbit
            canvas.drawText(profile.relationType, cx + (nx - cx) * mid, cy + (ny - cy) * mid + 4f * density, relationPaint)
            canvas.drawCircle(nx, ny, nodeR, nodePaint)
            canvas.drawText(profile.companionName, nx, ny + 4f * density, namePaint)
        }
        // Drawn last, so the centre circle covers the inner ends of all edges.
        canvas.drawCircle(cx, cy, centerR, centerPaint)
        canvas.drawText(petName, cx, cy + 4f * density, namePaint)
    }
}
