package com.velrotra.app

/**
 * Optimistic like toggle: sets likedByMe to now and moves likeCount by one, never below zero.
 */
internal class LikeUpdate(private val now: Boolean) : (PostsRepository.Post) -> PostsRepository.Post {
    override fun invoke(p: PostsRepository.Post) = p.copy(
        likedByMe = now,
        likeCount = (p.likeCount + (if (now) 1 else -1)).coerceAtLeast(0),
    )
}
