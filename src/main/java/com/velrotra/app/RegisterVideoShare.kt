/*
 * Reports a share of the video by its id and ignores any failure.
 */
package com.velrotra.app

import java.util.concurrent.CancellationException

suspend fun MyProfileFragment.registerVideoShare(v: VideosRepository.Video) {
    try {
        VideosRepository.registerShare(act, v.id)
    } catch (e: Exception) {
        // A cancellation is still rethrown, so the calling coroutine stops.
        if (e is CancellationException) throw e
    }
}
