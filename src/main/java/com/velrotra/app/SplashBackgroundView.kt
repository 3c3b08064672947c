/*
 * Draws a radial glow over the whole view, centred on an anchor point. Once burst is called, it
 * also draws 28 dots that move outward from that point and fade. setAnchor sets the dots' origin
 * too, and it belongs after layout because the glow radius comes from the view's current size.
 * burst runs a 900 ms animator that only updates progress and redraws.
 */
package com.velrotra.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * The splash backdrop: a soft accent glow centred on the logo tile ([setAnchor]) and a one-shot
 * ring of particles flying out of it ([burst]).
 */
class SplashBackgroundView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val accent = ContextCompat.getColor(context, R.color.splash_accent)
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    private var ax = 0f
    private var ay = 0f
    /**
     * -1 means no burst has started; otherwise it holds the animation fraction from 0 to 1.
     */
    private var progress = -1f
    /**
     * The directions are evenly spaced 360/28 ≈ 12.9° apart, each nudged by up to 8° at random.
     */
    private val angles = FloatArray(28) { it * (360f / 28) + Random.nextFloat() * 8f }
    /**
     * Each dot has a speed factor between 0.6 and 1.0, so at full reach the dots are between 90
     * and 150 dp out.
     */
    private val speeds = FloatArray(28) { 0.6f + Random.nextFloat() * 0.4f }

    fun setAnchor(x: Float, y: Float) {
        ax = x; ay = y
        // Uses 60% of the larger side. Before layout both sides are 0, and the coerce keeps the
        // radius at 0.6 px, since RadialGradient needs a positive radius.
        val radius = maxOf(width, height).coerceAtLeast(1) * 0.6f
        // Starts from the accent's RGB with its alpha replaced by 0x55 and fades to fully
        // transparent at the radius.
        glow.shader = RadialGradient(x, y, radius, (accent and 0x00FFFFFF) or 0x55000000, 0, Shader.TileMode.CLAMP)
        invalidate()
    }

    fun burst() {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 900
            interpolator = DecelerateInterpolator(1.4f)
            addUpdateListener { progress = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (glow.shader != null) canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), glow)
        // Dots are drawn only while the animation runs, so they are gone once progress reaches 1.
        if (progress < 0f || progress >= 1f) return
        // Alpha falls linearly with progress; at 0.5 it is 127.
        dot.alpha = ((1f - progress) * 255).toInt()
        val reach = 150f * density * progress
        angles.forEachIndexed { i, deg ->
            val r = Math.toRadians(deg.toDouble())
            canvas.drawCircle(ax + (cos(r) * reach * speeds[i]).toFloat(), ay + (sin(r) * reach * speeds[i]).toFloat(), 3f * density, dot)
        }
    }
}
