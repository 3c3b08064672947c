/*
 * Sorts posts highest score first by comparing b against a.
 */
package com.velrotra.app

import com.velrotra.app.PostsRepository.Post

class ByScoreDescending : Comparator<Post> {
            override fun compare(a: Post, b: Post): Int = compareValues(b.score, a.score)
        }
