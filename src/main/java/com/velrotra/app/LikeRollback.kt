package com.velrotra.app

/**
 * Undoes LikeUpdate: for now=true, 5 likes become 4 and likedByMe becomes false; the count never
 * drops below 0.
 */
internal class LikeRollback(private val now: Boolean) : (PostsRepository.Post) -> PostsRepository.Post {
    override fun invoke(p: PostsRepository.Post) = p.copy(
        likedByMe = !now,
        likeCount = (p.likeCount + (if (now) -1 else 1)).coerceAtLeast(0),
    )
}
