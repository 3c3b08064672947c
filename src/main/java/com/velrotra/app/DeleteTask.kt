/*
 * Deletes a post on the server and, only on success, drops it from the activity's list, total,
 * adapters and cache; failures keep local state and rethrow cancellation.
 */
package com.velrotra.app

import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtLeast

internal class DeleteTask(
    private val activity: ViewProfileActivity,
    private val me: PostsRepository.Me,
    private val post: PostsRepository.Post,
) {
    suspend fun run() {
        try {
            PostsRepository.deletePost(activity, me, post.id)
            activity.posts = activity.posts.filter { it.id != post.id }
            // A null total falls back to the filtered size plus one, so 4 remaining posts give a
            // total of 4.
            activity.postsTotal = ((activity.postsTotal ?: (activity.posts.size + 1)) - 1).coerceAtLeast(0)
            activity.postAdapter.submitList(activity.posts)
            activity.applyBody()
            activity.headerAdapter.refresh()
            activity.cacheNow()
            Ui.toast(activity, "Post deleted")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (!Ui.handleSessionExpired(activity, e)) Ui.toast(activity, "Couldn't delete post")
        }
    }
}
