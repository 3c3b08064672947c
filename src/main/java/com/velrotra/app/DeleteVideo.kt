/*
 * Deletes a video through OwnProfileRepository. On success it stops playback, drops that id from
 * the local list, reapplies the filter and confirms with a toast. Failures other than cancellation
 * show an error toast.
 */
package com.velrotra.app

import java.util.concurrent.CancellationException

internal suspend fun VideosFragment.deleteVideoAndRefresh(video: VideosRepository.Video) {
    try {
        OwnProfileRepository.deleteVideo(requireContext(), video.id)

        // Stop playback, drop the deleted video from the list and filter again.
        deactivate()
        all = all.filter { it.id != video.id }
        applyFilter()

        Ui.toast(requireActivity(), "Video deleted")
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        Ui.toast(
            requireActivity(),
            Net.message(error, "Couldn't delete the video")
        )
    }
}
