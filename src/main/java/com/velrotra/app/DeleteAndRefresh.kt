/*
 * Deletes a post remotely, then removes it from the local list, cache and screen.
 */
package com.velrotra.app

import com.velrotra.app.PostsRepository.Me
import com.velrotra.app.PostsRepository.Post

suspend fun PostsFragment.deleteAndRefresh(me: Me, post: Post) {
        try {
            PostsRepository.deletePost(requireContext(), me, post.id)
            // Reached only if the delete succeeds, so a failure leaves the list unchanged and goes
            // to fail.
            all = all.filterNot { it.id == post.id }
            PostsCache.posts = all
            render()
            Ui.toast(act, "Post deleted")
        } catch (e: Exception) { fail(e, "Failed to delete post") }
    }
