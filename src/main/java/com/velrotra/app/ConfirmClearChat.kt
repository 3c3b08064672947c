/*
 * Clears the conversation with activity.otherId on the server and in ChatCache, then rebuilds the
 * list from Outbox.forChat instead of leaving it blank. Any failure goes to activity.fail.
 */
package com.velrotra.app

import android.view.View

internal suspend fun confirmClearChat(activity: ChatActivity) {
    try {
        ChatRepository.clearChat(activity, activity.otherId)
        ChatCache.forgetChat(activity, activity.otherId)
        // The empty view is shown only when the rebuilt list has no items.
        activity.current = Outbox.forChat(activity, activity.otherId)
        activity.adapter.submit(activity.current)
        activity.binding.empty.visibility =
            if (activity.current.isEmpty()) View.VISIBLE else View.GONE
        Ui.toast(activity, "Chat cleared")
    } catch (e: Exception) {
        activity.fail(e, "Couldn't clear the chat")
    }
}
