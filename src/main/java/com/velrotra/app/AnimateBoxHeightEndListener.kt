/*
 * Runs an optional callback when an animation ends; a null callback is skipped.
 */
package com.velrotra.app

internal class AnimateBoxHeightEndListener(
    private val end: (() -> Unit)?,
) :
    android.animation.AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: android.animation.Animator) {
        end?.invoke()
    }
}
