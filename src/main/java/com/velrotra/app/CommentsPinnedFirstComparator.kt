/*
 * Orders comments by their pinned value, highest first.
 */
package com.velrotra.app

import java.util.Comparator

// Pinned comments first.
class CommentsPinnedFirstComparator : Comparator<VideosRepository.Comment> {
    /**
     * Swapping o2 and o1 reverses natural order, so true sorts before false; equal values return
     * 0.
     */
    override fun compare(o1: VideosRepository.Comment, o2: VideosRepository.Comment): Int =
        compareValues(o2.pinned, o1.pinned)
}
