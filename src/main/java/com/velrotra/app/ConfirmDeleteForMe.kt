/*
 * Passes the whole message, not only its id, to deleteForMe, then reloads. Failures go to
 * activity.fail.
 */
package com.velrotra.app

internal suspend fun confirmDeleteForMe(activity: ChatActivity, m: ChatRepository.Message) {
    try {
        ChatRepository.deleteForMe(activity, m)
        activity.refresh()
    } catch (e: Exception) {
        activity.fail(e, "Couldn't delete")
    }
}
