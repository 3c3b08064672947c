package com.velrotra.app

/**
 * Optimistic save toggle: sets savedByMe to now and moves saveCount by one, never below zero.
 */
internal class SaveUpdate(private val now: Boolean) : (PostsRepository.Post) -> PostsRepository.Post {
    override fun invoke(p: PostsRepository.Post) = p.copy(
        savedByMe = now,
        saveCount = (p.saveCount + (if (now) 1 else -1)).coerceAtLeast(0),
    )
}
