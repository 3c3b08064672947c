package com.velrotra.app

import android.view.View

internal class CloseCommentsAnimatorListener(
    private val fragment: VideosFragment,
) :
    android.animation.AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: android.animation.Animator) {
        // Hide the panel only after the slide finishes, so it stays visible while animating.
        fragment.binding?.commentsPanel?.visibility = View.GONE
        fragment.layoutManager.locked = false // re-enable the feed swipe
        // Re-pick the active video once the list has laid out again.
        fragment.binding?.list?.post { fragment.pickActive() }
    }
}
