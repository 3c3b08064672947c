/*
 * Refreshes host sheet data from LiveRepository into shared Ref holders, which renderDynamic then
 * reads to repaint the sheet.
 */
package com.velrotra.app

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Reload speakers and invite usage, repaint, then refresh stats.
internal suspend fun loadHostSheetData(
    activity: LiveRoomActivity,
    c: LiveRepository.LiveClass,
    speakers: Ref.ObjectRef<List<LiveRepository.HandRow>>,
    inviteCount: Ref.IntRef,
    inviteBadge: Ref.ObjectRef<TextView?>,
    dynamic: Ref.ObjectRef<LinearLayout?>,
    subtitle: Ref.ObjectRef<TextView?>,
) {
    // If the fetch fails, the list falls back to empty, so the shown speakers are cleared.
    speakers.element = runCatching {
        LiveRepository.speakers(activity, activity.classId)
    }.getOrDefault(emptyList())

    if (c.inviteOnly) {
        inviteCount.element = runCatching {
            LiveRepository.inviteCount(activity, activity.classId)
        }.getOrDefault(0)
        // For example, 3 invites with a limit of 20 shows 3/20; a null badge holder skips this.
        inviteBadge.element?.text = "${inviteCount.element}/${c.maxViewersLimit}"
    }
    renderDynamic(dynamic, speakers, activity, subtitle)
    activity.refreshStats()
}
