/*
 * Undoes a like toggle: now=true subtracts one like, floored at zero (0 stays 0), and sets
 * likedByMe false.
 */
package com.velrotra.app

import com.velrotra.app.PostsRepository.Post
import kotlin.ranges.coerceAtLeast

class LikeRevert(private val now: Boolean) : (Post) -> Post {
            override fun invoke(it: Post): Post =
                it.copy(likeCount = (it.likeCount + if (now) -1 else 1).coerceAtLeast(0), likedByMe = !now)
        }
