/*
 * Loads invite statuses for the class into the shared map, then refreshes the count text.
 */
package com.velrotra.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

class LoadInviteStatuses(
    private val invited: Ref.ObjectRef<MutableMap<String, String>>,
    private val activity: LiveRoomActivity,
    private val countText: TextView,
    private val c: LiveRepository.LiveClass
) {
    suspend fun run() {
        // Any failure leaves an empty map, so the count shows no invites.
        invited.element = runCatching { LiveRepository.inviteStatuses(activity, activity.classId).toMutableMap() }
            .getOrDefault(HashMap())
        InviteSheetCounts.updateCount(countText, invited, c)
    }
}
