/*
 * Deletes one post on the server, then removes it from the fragment's list, the shared cache and
 * the adapter, and refreshes the body; failures show a toast.
 */
package com.velrotra.app

import java.util.concurrent.CancellationException

internal class DeletePostTask(
    private val fragment: MyProfileFragment,
    private val me: PostsRepository.Me,
    private val post: PostsRepository.Post,
) {
    suspend fun run() {
        try {
            PostsRepository.deletePost(fragment.act, me, post.id)
            fragment.posts = fragment.posts.filter { it.id != post.id }
            MyProfileFragment.cachePosts = fragment.posts
            fragment.postAdapter.submitList(fragment.posts)
            fragment.applyBody()
            Ui.toast(fragment.act, "Post deleted")
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled coroutine isn't reported as a failed
            // delete.
            if (e is CancellationException) throw e
            if (!Ui.handleSessionExpired(fragment.act, e))
                Ui.toast(fragment.act, "Failed to delete post")
        }
    }
}
