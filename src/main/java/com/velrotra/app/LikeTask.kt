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
            // A duplicate means the server already has that state: no rollback, no toast.
            if (fragment.isDuplicate(e)) return
            // Undo the optimistic like change on failure
            fragment.updatePost(post.id, LikeRollback(now))
            // An expired-session error skips the toast.
            if (!Ui.handleSessionExpired(fragment.act, e))
                Ui.toast(fragment.act, if (now) "Failed to like. Try again." else "Failed to unlike. Try again.")
        }
    }
}
