/*
 * Sends the chosen save state to the server and toasts the result; on failure it reverts the post
 * locally with SaveRevert, unless a duplicate save shows the server already has it.
 */
package com.velrotra.app

import java.util.concurrent.CancellationException

internal class ViewProfileSaveTask(
    private val activity: ViewProfileActivity,
    private val me: PostsRepository.Me,
    private val post: PostsRepository.Post,
    private val now: Boolean,
) {
    suspend fun run() {
        try {
            PostsRepository.setSaved(activity, me, post, now)
            Ui.toast(activity, if (now) "Saved" else "Removed from saved")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Only a save skips on a duplicate; a failed unsave is reverted in every case.
            if (now && activity.isDuplicate(e)) return
            activity.updatePost(post.id, SaveRevert(now))
            if (!Ui.handleSessionExpired(activity, e)) {
                Ui.toast(activity, if (now) "Failed to save. Try again." else "Failed to unsave. Try again.")
            }
        }
    }
}
