/*
 * Writes the current invitee count into the label; for example, 3 invitees gives "3 people
 * invited".
 */
package com.velrotra.app

import android.widget.TextView

class InviteCountRefresher(private val inviteCount: TextView, private val activity: LiveClassesActivity,) : () -> Unit {
    override fun invoke() {
        inviteCount.text = activity.invitees.size.toString() + " people invited"
    }
}
