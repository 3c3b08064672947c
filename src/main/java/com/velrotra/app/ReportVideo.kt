/*
 * Reports a video and thanks the user with a toast. Any failure except cancellation, which is
 * rethrown, shows an error toast instead.
 */
package com.velrotra.app

import java.util.concurrent.CancellationException

internal suspend fun VideosFragment.reportVideo(video: VideosRepository.Video) {
    try {
        VideosRepository.report(requireContext(), video)
        Ui.toast(requireActivity(), "Video reported. Thank you.")
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        Ui.toast(
            requireActivity(),
            Net.message(error, "Couldn't report")
        )
    }
}
