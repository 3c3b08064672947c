/*
 * Reports a view of the given post through PostsRepository.recordView.
 */
package com.velrotra.app

import com.velrotra.app.PostsRepository.Post

suspend fun PostsFragment.recordSeenView(post: Post) {
        PostsRepository.recordView(requireContext(), post.id)
    }
