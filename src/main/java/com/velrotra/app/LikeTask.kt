package com.velrotra.app

import java.util.concurrent.CancellationException

internal class LikeTask(
    private val fragment: MyProfileFragment,
    private val me: PostsRepository.Me,
    private val post: PostsRepository.Post,
    private val now: Boolean,
) {
    suspend fun run() {
        try {
            PostsRepository.setLiked(fragment.act, me, post, now)
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled request never rolls back or toasts.
            if (e is CancellationException) throw e
            // Undo the optimistic like change on failure, unless the server already has that state
            if (!fragment.isDuplicate(e)) fragment.updatePost(post.id, LikeRollback(now))
            // Duplicate or expired-session errors skip the toast.
            if (!fragment.isDuplicate(e) && !Ui.handleSessionExpired(fragment.act, e))
                Ui.toast(fragment.act, if (now) "Failed to like. Try again." else "Failed to unlike. Try again.")
        }
    }
}
