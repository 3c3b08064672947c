/*
 * Callable that copies the activity's latest viewer count and lost count into two text views.
 */
package com.velrotra.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class UpdateCountsAction(
    private val watchNum: Ref.ObjectRef<TextView?>,
    private val activity: LiveRoomActivity,
    private val lostNum: Ref.ObjectRef<TextView?>,
) : () -> Unit {
    override fun invoke() {
        // The !! throws if either holder is still empty.
        watchNum.element!!.text = activity.latestViewers.toString()
        lostNum.element!!.text = activity.lostCount.toString()
    }
}
