/*
 * Callback that removes a speaker from the class, then reloads the speaker list and redraws the
 * dynamic view. The reload and redraw run even when the kick fails, after its error is toasted.
 */
package com.velrotra.app

import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class KickSpeakerAction(
    private val activity: LiveRoomActivity,
    private val row: LiveRepository.HandRow,
    private val speakers: Ref.ObjectRef<List<LiveRepository.HandRow>>,
    private val dynamic: Ref.ObjectRef<LinearLayout?>,
    private val subtitle: Ref.ObjectRef<TextView?>
) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch {
            val err = LiveRepository.kick(activity, activity.classId, row.userId)
            if (err != null) activity.toast(err)
            // If reloading throws, the previous list is kept, so the redraw still shows the old
            // speakers.
            speakers.element = runCatching { LiveRepository.speakers(activity, activity.classId) }
                .getOrElse { speakers.element }
            renderDynamic(dynamic, speakers, activity, subtitle)
        }
    }
}
