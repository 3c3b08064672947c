/*
 * Records a video view through the repository, using the fragment's context.
 */
package com.velrotra.app

suspend fun countVideoView(fragment: VideosFragment, video: VideosRepository.Video) {
    // Throws IllegalStateException if the fragment is not attached to a context.
    val context = fragment.requireContext()
    VideosRepository.countView(context, video.id)
}
