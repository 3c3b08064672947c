/*
 * Sorts posts newest first by comparing parsed createdAt timestamps, b before a.
 */
package com.velrotra.app

import com.velrotra.app.PostsRepository.Post

class NewestFirst : Comparator<Post> {
            override fun compare(a: Post, b: Post): Int =
                compareValues(Ui.parseIso(b.createdAt), Ui.parseIso(a.createdAt))
        }
