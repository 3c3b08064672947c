/*
 * Copies a post with saveCount up one when now is true, else down one, never below zero, and
 * savedByMe set to now.
 */
package com.velrotra.app

import kotlin.ranges.coerceAtLeast

internal class SaveCountUpdate(private val now: Boolean) : (PostsRepository.Post) -> PostsRepository.Post {
    override fun invoke(p: PostsRepository.Post) = p.copy(
        saveCount = (p.saveCount + if (now) 1 else -1).coerceAtLeast(0),
        savedByMe = now,
    )
}
