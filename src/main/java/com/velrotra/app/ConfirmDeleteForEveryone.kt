/*
 * Deletes m by its id, then reloads the chat. Any exception goes to activity.fail rather than the
 * caller.
 */
package com.velrotra.app

internal suspend fun confirmDeleteForEveryone(activity: ChatActivity, m: ChatRepository.Message) {
    try {
        ChatRepository.deleteForEveryone(activity, m.id)
        activity.refresh()
    } catch (e: Exception) {
        activity.fail(e, "Couldn't delete")
    }
}
