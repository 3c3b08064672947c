/*
 * Click listener that passes each click on one hand row, with its activity and view holders, to
 * handRowClicked.
 */
package com.velrotra.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class HandRowClickListener(
    private val activity: LiveRoomActivity,
    private val row: LiveRepository.HandRow,
    private val handsList: Ref.ObjectRef<LinearLayout?>,
    private val speakingList: Ref.ObjectRef<LinearLayout?>,
    private val summary: Ref.ObjectRef<TextView?>,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The holders are passed rather than their views, so handRowClicked sees whatever views
        // they hold when clicked.
        handRowClicked(activity, row, handsList, speakingList, summary, view)
    }
}
