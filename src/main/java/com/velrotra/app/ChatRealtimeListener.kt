package com.velrotra.app

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Refreshes the chat when a realtime change concerns a message between the two
 *  participants of this chat. */
internal class ChatRealtimeListener(private val activity: ChatActivity) : (SupabaseRealtime.RealtimeEvent) -> Unit {
    override fun invoke(event: SupabaseRealtime.RealtimeEvent) {
        // Falls back to oldRecord when record is null; the event is ignored if both are missing.
        val rec = event.record ?: event.oldRecord ?: return
        val sender = rec.optString("sender_id")
        val receiver = rec.optString("receiver_id")
        val isOurChat = (sender == activity.me && receiver == activity.otherId) ||
            (sender == activity.otherId && receiver == activity.me)
        if (!isOurChat) return
        // Launched from the UI thread in lifecycleScope, so it is cancelled with the activity.
        activity.runOnUiThread { activity.lifecycleScope.launch { activity.refresh() } }
    }
}
