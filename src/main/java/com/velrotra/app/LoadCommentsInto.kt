/*
 * Fetches a video's comments into the adapter, header and empty label, then copies the new count
 * into the video and redraws its list row; on failure the empty label shows the error.
 */
package com.velrotra.app

import android.view.View
import android.widget.TextView
import java.util.concurrent.CancellationException

/** Comments sheet: load (or reload) into the already-wired adapter + header. */
internal suspend fun MyProfileFragment.loadCommentsInto(
    video: VideosRepository.Video, wired: VideoCommentAdapter,
    title: TextView, empty: TextView
) {
    try {
        val comments = VideosRepository.loadComments(act, video.id)
        wired.submit(comments)
        title.text = if (comments.isEmpty()) "Comments" else "Comments (${comments.size})"
        empty.text = "No comments yet. Be the first!"
        empty.visibility = if (comments.isEmpty()) View.VISIBLE else View.GONE
        // The row is redrawn only when the count changed; for example, a cached 3 and 5 loaded
        // stores 5 and refreshes that row's actions.
        if (video.comments != comments.size) {
            video.comments = comments.size
            val idx = videos.indexOf(video)
            if (idx >= 0) videoAdapter.refreshActions(idx)
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        empty.text = Net.message(e, "Couldn't load comments")
        empty.visibility = View.VISIBLE
    }
}
