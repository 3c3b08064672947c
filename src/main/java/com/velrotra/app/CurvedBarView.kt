package com.velrotra.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/** Bottom bar whose top edge curves up into a rounded bump at the centre. */
class CurvedBarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.2f * density
        color = Color.parseColor("#778C36FF")
    }
    private val fillPath = Path()
    private val linePath = Path()

    /**
     * Paths and the gradient are built here once per size, so onDraw only draws and allocates
     * nothing.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val width = w.toFloat()
        val height = h.toFloat()

        // The bump rises from barTop up to notchPeak, so the view must be taller than barTop plus
        // corner for the bar body to show below it.
        val barTop = 34f * density   // the bar's hairline top edge
        val notchPeak = 3f * density // top of the central bump
        val halfWidth = 68f * density
        val corner = 20f * density
        val cx = width / 2f

        linePath.reset()
        // Starts a corner-length below the top edge so the quad rounds the left shoulder; the
        // right side mirrors this.
        linePath.moveTo(0f, barTop + corner)
        linePath.quadTo(0f, barTop, corner, barTop)
        linePath.lineTo(cx - halfWidth, barTop)

        // Central bump: two cubic curves rising from the bar top to the crest
        // and back down, with flat control points at both ends of each curve.
        val s = halfWidth * 0.5f
        // Each half spans halfWidth and pulls its controls in by s; at density 1 the bump runs
        // from cx-68 to cx+68 with its crest 3 px from the top.
        linePath.cubicTo(cx - halfWidth + s, barTop, cx - s, notchPeak, cx, notchPeak)
        linePath.cubicTo(cx + s, notchPeak, cx + halfWidth - s, barTop, cx + halfWidth, barTop)

        linePath.lineTo(width - corner, barTop)
        linePath.quadTo(width, barTop, width, barTop + corner)

        fillPath.reset()
        // linePath stays open so the stroke traces only the curved top, while the copy is closed
        // down the sides and bottom for the fill.
        fillPath.addPath(linePath)
        fillPath.lineTo(width, height)
        fillPath.lineTo(0f, height)
        fillPath.close()

        // The gradient starts at notchPeak so the crest takes the first colour.
        fillPaint.shader = LinearGradient(
            0f, notchPeak, 0f, height,
            Color.parseColor("#1B1332"), Color.parseColor("#0B0B10"),
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(fillPath, fillPaint)
        canvas.drawPath(linePath, linePaint)
    }
}
