/*
 * Sends a save or unsave to the server and toasts the result; on failure it reverts the post with
 * SaveRollback and shows an error unless the session-expired handler took it.
 */
package com.velrotra.app

import java.util.concurrent.CancellationException

internal class SaveTask(
    private val fragment: MyProfileFragment,
    private val me: PostsRepository.Me,
    private val post: PostsRepository.Post,
    private val now: Boolean,
) {
    suspend fun run() {
        try {
            PostsRepository.setSaved(fragment.act, me, post, now)
            Ui.toast(fragment.act, if (now) "Saved" else "Removed from saved")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // A duplicate error is ignored only when saving; a failed unsave is always rolled
            // back.
            if (now && fragment.isDuplicate(e)) return
            // Undo the optimistic save change on failure
            fragment.updatePost(post.id, SaveRollback(now))
            if (!Ui.handleSessionExpired(fragment.act, e))
                Ui.toast(fragment.act, if (now) "Failed to save. Try again." else "Failed to unsave. Try again.")
        }
    }
}
