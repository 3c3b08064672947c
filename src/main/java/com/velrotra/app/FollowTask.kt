/*
 * Asks the server to set the author's follow state to the opposite of was; if that fails, the
 * local following set is put back to was and the list is redrawn.
 */
package com.velrotra.app

import java.util.concurrent.CancellationException

internal class FollowTask(
    private val activity: ViewProfileActivity,
    private val me: PostsRepository.Me,
    private val author: PostsRepository.Author,
    private val was: Boolean,
) {
    suspend fun run() {
        try {
            PostsRepository.setFollowing(activity, me, author.id, !was)
        } catch (e: Exception) {
            // Cancellation propagates so a cancelled scope is not reported as a failed follow.
            if (e is CancellationException) throw e
            if (was) activity.following.add(author.id) else activity.following.remove(author.id)
            activity.postAdapter.notifyItemRangeChanged(0, activity.postAdapter.itemCount)
            if (!Ui.handleSessionExpired(activity, e)) {
                Ui.toast(activity, "Couldn't update follow. Try again.")
            }
        }
    }
}
