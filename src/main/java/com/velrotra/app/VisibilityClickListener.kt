/*
 * A click listener that forwards the clicked view, together with the stored activity, plan, both
 * option labels, invite row and count label, to LiveClassesActivity.onVisibilityClicked.
 */
package com.velrotra.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class VisibilityClickListener(private val activity: LiveClassesActivity, private val sub: LiveRepository.Sub, private val optPublic: TextView, private val optInvite: TextView, private val inviteRow: LinearLayout, private val inviteCount: TextView,) : View.OnClickListener {
    override fun onClick(view: View) {
        LiveClassesActivity.onVisibilityClicked(
            activity,
            sub,
            optPublic,
            optInvite,
            inviteRow,
            inviteCount,
            view,
        )
    }
}
