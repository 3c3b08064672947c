/*
 * Sends one invite for a person, then updates that person's button and the sheet's count. On error
 * the message is toasted and the button re-enabled; on success the button is shown as invited and
 * made unclickable.
 */
package com.velrotra.app

import android.graphics.Color
import android.widget.TextView
import kotlin.jvm.internal.Ref

class InviteRowSender(
    private val activity: LiveRoomActivity,
    private val person: LiveRepository.Person,
    private val btn: TextView,
    private val invited: Ref.ObjectRef<MutableMap<String, String>>,
    private val countText: TextView,
    private val c: LiveRepository.LiveClass
) {
    suspend fun run() {
        val err = LiveRepository.invite(activity, activity.classId, person.id)
        if (err != null) {
            activity.toast(err); btn.isEnabled = true
        } else {
            // Written before updateCount so the refreshed count includes this person.
            invited.element[person.id] = "pending"
            btn.text = "Invited"
            btn.setTextColor(Color.parseColor("#9C97B0"))
            btn.background = activity.shape("#1F1B2E", 16)
            btn.isClickable = false
            InviteSheetCounts.updateCount(countText, invited, c)
        }
    }
}
