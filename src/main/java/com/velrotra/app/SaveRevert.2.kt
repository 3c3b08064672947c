/*
 * Copies a post with saveCount down one when now is true, else up one, never below zero, undoing
 * SaveCountUpdate's count change.
 */
package com.velrotra.app

import kotlin.ranges.coerceAtLeast

internal class SaveRevert(private val now: Boolean) : (PostsRepository.Post) -> PostsRepository.Post {
    override fun invoke(p: PostsRepository.Post) = p.copy(
        saveCount = (p.saveCount + if (now) -1 else 1).coerceAtLeast(0),
        saved = !now,
    )
}
