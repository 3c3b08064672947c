package com.velrotra.app

/** Blocks or unblocks the other user depending on [unblock], then refreshes the chat state. */
internal class ToggleBlockTask(private val unblock: Boolean, private val activity: ChatActivity) {
    suspend fun run() {
        try {
            if (unblock) ChatRepository.unblockUser(activity, activity.otherId)
            else ChatRepository.blockUser(activity, activity.otherId)
            Ui.toast(activity, if (unblock) "Unblocked" else "Blocked")
            // The state is reloaded only after the block or unblock call succeeds. Any exception
            // goes to fail instead.
            activity.refreshState()
        } catch (e: Exception) {
            activity.fail(e, "Couldn't update block")
        }
    }
}
