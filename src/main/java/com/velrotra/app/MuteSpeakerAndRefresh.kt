/*
 * Runs the host's mute action for one speaker and keeps the shared speaker holder and its painted
 * rows current.
 */
package com.velrotra.app

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Mute one speaker, then re-fetch the speakers and repaint them.
internal suspend fun muteSpeakerAndRefresh(
    activity: LiveRoomActivity,
    p: LiveRepository.HandRow,
    speakers: Ref.ObjectRef<List<LiveRepository.HandRow>>,
    dynamic: Ref.ObjectRef<LinearLayout?>,
    subtitle: Ref.ObjectRef<TextView?>,
) {
    // A non-null return value is shown as a toast, and a null one shows nothing.
    LiveRepository.muteSpeaker(activity, activity.classId, p.userId)
        ?.let { activity.toast(it) }
    // If the re-fetch fails, the previous list is kept rather than cleared.
    speakers.element = runCatching {
        LiveRepository.speakers(activity, activity.classId)
    }.getOrDefault(speakers.element)
    renderDynamic(dynamic, speakers, activity, subtitle)
}
