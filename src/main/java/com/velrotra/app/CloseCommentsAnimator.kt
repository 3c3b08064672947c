/*
 * Slides the comments panel away over 240 ms: an integer animates from panelH down to 0 and is
 * used as the feed column's bottom margin. When the animation ends, CloseCommentsAnimatorListener
 * hides the panel.
 */
package com.velrotra.app

import android.widget.FrameLayout

internal class CloseCommentsAnimator(
    private val panelH: Int,
    private val fragment: VideosFragment,
) :
    () -> android.animation.ValueAnimator {
    override fun invoke(): android.animation.ValueAnimator {
        val animator = android.animation.ValueAnimator.ofInt(panelH, 0)
        animator.duration = 240
        animator.addUpdateListener {
            val params = fragment.binding?.feedColumn?.layoutParams
                // If the binding or the column's FrameLayout params are gone, that frame is
                // skipped.
                as? FrameLayout.LayoutParams
                ?: return@addUpdateListener
            params.bottomMargin = it.animatedValue as Int
            fragment.binding?.feedColumn?.layoutParams = params
            // The panel's offset grows as the margin shrinks: with panelH 600 and a value of 200,
            // translationY is 400.
            fragment.binding?.commentsPanel?.translationY =
                (panelH - (it.animatedValue as Int)).toFloat()
        }
        animator.addListener(CloseCommentsAnimatorListener(fragment))
        animator.start()
        return animator
    }
}
