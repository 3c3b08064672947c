/*
 * Turns a rightward drag on a chat row into a reply gesture that never completes as a swipe. While
 * the finger moves, onChildDraw shifts the row by a damped pull, draws a growing dot and arrow
 * behind it, and arms a reply once the pull reaches trigger. armed and armedPos are Ref holders
 * shared with the caller. clearView reads them on release to start the reply and then resets them.
 */
package com.velrotra.app

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.HapticFeedbackConstants
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

/** A nudge instead of a swipe: release on the message to answer it. */
class SwipeToReplyCallback(
    private val maxPull: Float,
    private val trigger: Float,
    private val d: Float,
    private val bg: Paint,
    private val ink: Paint,
    private val armed: Ref.BooleanRef,
    private val armedPos: Ref.IntRef,
    private val activity: ChatActivity
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

    /**
     * This threshold is a fraction of the row width, so 10 can never be reached and releasing the
     * row never counts as a swipe.
     */
    override fun getSwipeThreshold(vh: RecyclerView.ViewHolder) = 10f
    /**
     * Setting both velocity limits to the maximum means a fast flick cannot complete a swipe
     * either.
     */
    override fun getSwipeEscapeVelocity(defaultValue: Float) = Float.MAX_VALUE
    override fun getSwipeVelocityThreshold(defaultValue: Float) = Float.MAX_VALUE
    override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, t: RecyclerView.ViewHolder) = false
    override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}

    override fun onChildDraw(c: Canvas, rv: RecyclerView, vh: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        // The pull is 70% of the finger offset, clamped to between 0 and maxPull. For example, dX
        // 200 with maxPull 100 gives 100, and any leftward dX gives 0.
        val pull = (dX * 0.7f).coerceIn(0f, maxPull)   // progressive resistance
        // Progress toward trigger, from 0 to 1. For example, pull 30 with trigger 60 gives 0.5.
        val frac = (pull / trigger).coerceIn(0f, 1f)

        // Growing dot behind the bubble, with a reply arrow once the pull is far enough.
        if (pull > 0f) {
            val cx = vh.itemView.left + d * 30f
            val cy = vh.itemView.top + vh.itemView.height / 2f
            c.drawCircle(cx, cy, 17f * d * frac, bg)
            // The arrow appears only past 35% of trigger. Its opacity and scale grow with frac, so
            // frac 0.5 gives alpha 127.
            if (frac > 0.35f) {
                ink.alpha = (255 * frac).toInt()
                val s = d * frac
                val path = Path().apply {
                    moveTo(cx - 3 * s, cy - 6 * s)
                    lineTo(cx - 8 * s, cy - 1 * s)
                    lineTo(cx - 3 * s, cy + 4 * s)
                    moveTo(cx - 8 * s, cy - 1 * s)
                    lineTo(cx + 2 * s, cy - 1 * s)
                    quadTo(cx + 9 * s, cy - 1 * s, cx + 9 * s, cy + 6 * s)
                }
                c.drawPath(path, ink)
            }
        }

        // Haptic once when the trigger point is reached (that's the reply target).
        if (isCurrentlyActive && pull >= trigger && !armed.element) {
            // The armed flag limits the haptic to one per crossing instead of one per frame. The
            // position is saved now because clearView needs it after the finger lifts.
            armed.element = true
            armedPos.element = vh.bindingAdapterPosition
            vh.itemView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        } else if (isCurrentlyActive && pull < trigger) {
            // Pulling back below trigger while still touching disarms the row, so releasing there
            // starts no reply.
            armed.element = false
        }

        // The bubble moves by the damped pull, not by the raw finger offset.
        super.onChildDraw(c, rv, vh, pull, dY, actionState, isCurrentlyActive)
    }

    override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
        super.clearView(rv, vh)
        if (armed.element) {
            // getOrNull returns null for a stale or -1 position, and then no reply starts.
            val msg = activity.current.getOrNull(armedPos.element)
            msg?.let { activity.startReply(it) }
        }
        // Both holders are reset after every gesture, whether or not a reply started.
        armed.element = false
        armedPos.element = -1
    }
}
