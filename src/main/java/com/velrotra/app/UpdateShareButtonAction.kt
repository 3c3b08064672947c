/*
 * Callable that re-renders the speaker area, then restyles the share button to match the
 * activity's shareActive flag.
 */
package com.velrotra.app

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class UpdateShareButtonAction(
    private val shareBtn: Ref.ObjectRef<TextView?>,
    private val activity: LiveRoomActivity,
    private val dynamic: Ref.ObjectRef<LinearLayout?>,
    private val speakers: Ref.ObjectRef<List<LiveRepository.HandRow>>,
    private val subtitle: Ref.ObjectRef<TextView?>,
) : () -> Unit {
    override fun invoke() {
        // Repaints from the current contents of the speaker holder.
        renderDynamic(dynamic, speakers, activity, subtitle)
        // The label and the text colour are chosen from the same flag, so they always switch
        // together.
        shareBtn.element!!.text =
            if (activity.shareActive) "Stop sharing screen" else "Share screen"
        shareBtn.element!!.setTextColor(
            Color.parseColor(if (activity.shareActive) "#FF5C8A" else "#B388FF"),
        )
    }
}
