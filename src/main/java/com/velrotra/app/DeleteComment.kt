/*
 * Deletes a comment, then reloads the video's comments. Any failure other than cancellation shows
 * a toast built from the network error.
 */
package com.velrotra.app

import java.util.concurrent.CancellationException

internal suspend fun VideosFragment.deleteCommentAndReload(
    comment: VideosRepository.Comment,
    video: VideosRepository.Video,
) {
    try {
        VideosRepository.deleteComment(requireContext(), comment)
        loadComments(video) // refresh the thread without the removed comment
    } catch (error: Exception) {
        // Cancellation is rethrown so the calling coroutine still stops.
        if (error is CancellationException) throw error
        Ui.toast(
            requireActivity(),
            Net.message(error, "Couldn't delete the comment")
        )
    }
}
