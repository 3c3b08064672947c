/*
 * Loads this user's video feed, caches it and shows it, then picks the active item again.
 */
package com.velrotra.app

internal suspend fun MyProfileFragment.applyVideos() {
    val list = VideosRepository.loadFeed(act, userId = meId)
    deactivate()
    videos = list
    MyProfileFragment.cacheVideos = list
    videosLoaded = true
    videoAdapter.submit(list)
    applyBody()
    // Posted to the list so it runs later; it is skipped if the binding is already gone.
    _binding?.list?.post { pickActive() }
}
