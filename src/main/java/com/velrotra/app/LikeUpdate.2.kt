/*
 * Applies a like toggle: now=true adds one like, false removes one, floored at zero, and sets
 * liked to now.
 */
package com.velrotra.app

import com.velrotra.app.PostsRepository.Post
import kotlin.ranges.coerceAtLeast

class LikeUpdate(private val now: Boolean) : (Post) -> Post {
            override fun invoke(it: Post): Post =
                it.copy(likeCount = (it.likeCount + if (now) 1 else -1).coerceAtLeast(0), liked = now)
        }
