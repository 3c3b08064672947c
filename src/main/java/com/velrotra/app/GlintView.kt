/*
 * Draws a diagonal gradient band that sweeps once from left to right across the view, clipped to a
 * rounded outline, and then draws nothing. play starts a ValueAnimator whose 0..1 value goes into
 * progress and asks for a redraw on every frame. onDraw turns progress into a horizontal offset,
 * and the end listener sets progress back to -1 so the view goes blank. onSizeChanged rebuilds the
 * rounded clip path that onDraw reads.
 */
package com.velrotra.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * A one-shot "shining stripe": a diagonal white band sweeps across the
 * element after [play]'s delay, then the view clears itself.
 */
class GlintView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val bandWidth = 46f * density
    private val tilt = 0.35f                       // a gentle diagonal

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clipPath = Path()
    private val clipRect = RectF()
    /**
     * The gradient runs from x 0 to bandWidth, which is the same span as the rect that onDraw
     * draws after its translate, so the shader moves with the band and is transparent at both
     * edges.
     */
    private val bandShader = LinearGradient(
        0f, 0f, bandWidth, 0f,
        intArrayOf(0x00FFFFFF, 0x8CFFFFFF.toInt(), 0x00FFFFFF),
        floatArrayOf(0f, 0.5f, 1f),
        Shader.TileMode.CLAMP,
    )

    private var progress = -1f                     // < 0 → idle (nothing drawn)
    private var animator: ValueAnimator? = null

    fun play(delayMs: Long, durationMs: Long) {
        // Any earlier sweep is cancelled before the new one starts, so two animators never write
        // progress at the same time.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            startDelay = delayMs
            duration = durationMs
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    progress = -1f
                    invalidate()
                }
            })
            start()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        clipRect.set(0f, 0f, w.toFloat(), h.toFloat())
        clipPath.reset()
        clipPath.addRoundRect(clipRect, 26f * density, 26f * density, Path.Direction.CW)
    }

    override fun onDetachedFromWindow() {
        // Cancelling here stops the animator from invalidating the view after it leaves the
        // window.
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        if (progress < 0f) return
        val lo = -bandWidth
        // The skew moves the bottom edge tilt*height to the left, so the band must travel that
        // much further to leave on the right; with width 300, height 100 and tilt 0.35, hi is 335.
        val hi = width.toFloat() + tilt * height
        val x = lo + progress * (hi - lo)
        canvas.save()
        canvas.clipPath(clipPath)                  // the band stays inside the rounded outline
        canvas.translate(x, 0f)
        // A negative x-skew shifts each row left by tilt times its y, which tilts the band.
        canvas.skew(-tilt, 0f)
        paint.shader = bandShader
        canvas.drawRect(0f, 0f, bandWidth, height.toFloat(), paint)
        canvas.restore()
    }
}
