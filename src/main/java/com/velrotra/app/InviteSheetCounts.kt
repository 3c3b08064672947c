package com.velrotra.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

/** The "invited / limit" count of the room's invite sheet ([LiveRoomActivity]). */
internal object InviteSheetCounts {
    /** e.g. 3 invited on a plan of 10 viewers reads "3/10 invited". */
    fun updateCount(countText: TextView, invited: Ref.ObjectRef<MutableMap<String, String>>, c: LiveRepository.LiveClass) {
        countText.text = "${invited.element.size}/${c.maxViewersLimit} invited"
    }
}
