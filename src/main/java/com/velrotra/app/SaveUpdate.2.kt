/*
 * Applies a save toggle: now=true adds one save, false removes one, floored at zero, and sets
 * saved to now.
 */
package com.velrotra.app

import com.velrotra.app.PostsRepository.Post
import kotlin.ranges.coerceAtLeast

class SaveUpdate(private val now: Boolean) : (Post) -> Post {
            override fun invoke(it: Post): Post =
                it.copy(saveCount = (it.saveCount + if (now) 1 else -1).coerceAtLeast(0), saved = now)
        }
