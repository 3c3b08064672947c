/*
 * Deletes one video on the server and, only after that succeeds, updates the fragment's list,
 * shared cache and adapter, the same way post deletion does.
 */
package com.velrotra.app

import java.util.concurrent.CancellationException

internal class DeleteVideoTask(
    private val fragment: MyProfileFragment,
    private val video: VideosRepository.Video,
) {
    suspend fun run() {
        try {
            OwnProfileRepository.deleteVideo(fragment.act, video.id)
            fragment.deactivate()
            fragment.videos = fragment.videos.filter { it.id != video.id }
            MyProfileFragment.cacheVideos = fragment.videos
            fragment.videoAdapter.submit(fragment.videos)
            fragment.applyBody()
            Ui.toast(fragment.act, "Video deleted")
            // Queued on the list view so that pickActive runs on a later main-thread pass; nothing
            // is queued if the binding is null.
            fragment._binding?.list?.post { fragment.pickActive() }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (!Ui.handleSessionExpired(fragment.act, e))
                Ui.toast(fragment.act, "Failed to delete video")
        }
    }
}
