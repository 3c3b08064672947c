/*
 * Sends a like the caller has already shown on screen. If the request fails, it restores the
 * video's earlier like state and redraws its row.
 */
package com.velrotra.app

import java.util.concurrent.CancellationException

suspend fun MyProfileFragment.applyLikeChange(
    v: VideosRepository.Video, like: Boolean, pos: Int,
) {
    try {
        VideosRepository.setLike(act, v, like)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // Roll back the optimistic like state and count
        v.liked = !like
        // Undoing a like on 5 gives 4, and coerceAtLeast stops a count of 0 from going negative.
        v.likes = (v.likes + if (like) -1 else 1).coerceAtLeast(0)
        videoAdapter.refreshActions(pos)
        Ui.toast(act, Net.message(e, "Couldn't update your like"))
    }
}
