/*
 * Undoes a save toggle: now=true subtracts one save, floored at zero, and sets savedByMe false.
 */
package com.velrotra.app

import com.velrotra.app.PostsRepository.Post
import kotlin.ranges.coerceAtLeast

class SaveRevert(private val now: Boolean) : (Post) -> Post {
            override fun invoke(it: Post): Post =
                it.copy(saveCount = (it.saveCount + if (now) -1 else 1).coerceAtLeast(0), savedByMe = !now)
        }
