package com.velrotra.app

/**
 * Undoes SaveUpdate: for now=false, 2 saves become 3 and savedByMe becomes true; the count never
 * drops below 0.
 */
internal class SaveRollback(private val now: Boolean) : (PostsRepository.Post) -> PostsRepository.Post {
    override fun invoke(p: PostsRepository.Post) = p.copy(
        savedByMe = !now,
        saveCount = (p.saveCount + (if (now) -1 else 1)).coerceAtLeast(0),
    )
}
