/*
 * Copies a post with likeCount down one when now is true, else up one, never below zero, undoing
 * LikeCountUpdate's count change.
 */
package com.velrotra.app

import kotlin.ranges.coerceAtLeast

internal class LikeRevert(private val now: Boolean) : (PostsRepository.Post) -> PostsRepository.Post {
    override fun invoke(p: PostsRepository.Post) = p.copy(
        likeCount = (p.likeCount + if (now) -1 else 1).coerceAtLeast(0),
        liked = !now,
    )
}
