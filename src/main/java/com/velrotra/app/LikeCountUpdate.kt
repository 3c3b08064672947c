/*
 * Copies a post with likeCount up one when now is true, else down one, never below zero, and
 * likedByMe set to now.
 */
package com.velrotra.app

import kotlin.ranges.coerceAtLeast

internal class LikeCountUpdate(private val now: Boolean) : (PostsRepository.Post) -> PostsRepository.Post {
    override fun invoke(p: PostsRepository.Post) = p.copy(
        likeCount = (p.likeCount + if (now) 1 else -1).coerceAtLeast(0),
        likedByMe = now,
    )
}
