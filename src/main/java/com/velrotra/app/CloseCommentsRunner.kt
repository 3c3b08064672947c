/*
 * No-argument action that calls the animator factory and discards the returned animator.
 */
package com.velrotra.app

internal class CloseCommentsRunner(
    private val finish: () -> android.animation.ValueAnimator,
) :
    () -> Unit {
    override fun invoke() {
        finish()
    }
}
