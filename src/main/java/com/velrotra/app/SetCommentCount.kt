/*
 * Returns a copy of a post whose commentCount is replaced by count.
 */
package com.velrotra.app

import com.velrotra.app.PostsRepository.Post

class SetCommentCount(private val count: Int) : (Post) -> Post {
            override fun invoke(it: Post): Post = it.copy(commentCount = count)
        }
