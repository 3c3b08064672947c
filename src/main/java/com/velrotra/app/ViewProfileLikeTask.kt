package com.velrotra.app

import java.util.concurrent.CancellationException

internal class ViewProfileLikeTask(
    private val activity: ViewProfileActivity,
    private val me: PostsRepository.Me,
    private val post: PostsRepository.Post,
    private val now: Boolean,
) {
    suspend fun run() {
        try {
            PostsRepository.setLiked(activity, me, post, now)
        } catch (e: Exception) {
            // Cancellation propagates without reverting the post.
            if (e is CancellationException) throw e
            // A duplicate means the server already has the like: no revert, no toast.
            if (activity.isDuplicate(e)) return
            activity.updatePost(post.id, LikeRevert(now))
            // A handled session expiry shows no toast.
            if (!Ui.handleSessionExpired(activity, e)) {
                Ui.toast(activity, if (now) "Failed to like. Try again." else "Failed to unlike. Try again.")
            }
        }
    }
}
