/*
 * A no-argument callback that calls LiveClassesActivity.paintVisibility with the activity, both
 * option labels, the invite row and the count label. Unlike VisibilityClickListener, it passes no
 * plan and no clicked view.
 */
package com.velrotra.app

import android.widget.LinearLayout
import android.widget.TextView

class VisibilityPaintAction(private val activity: LiveClassesActivity, private val optPublic: TextView, private val optInvite: TextView, private val inviteRow: LinearLayout, private val inviteCount: TextView,) : () -> Unit {
    override fun invoke() {
        LiveClassesActivity.paintVisibility(
            activity,
            optPublic,
            optInvite,
            inviteRow,
            inviteCount,
        )
    }
}
