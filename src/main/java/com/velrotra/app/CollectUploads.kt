package com.velrotra.app

/** Render the global upload bar whenever the upload state changes. */
internal suspend fun VideosFragment.collectUploads() {
    // Returns only when the flow completes or the calling coroutine is cancelled.
    VideoUploadManager.state.collect(UploadStateCollector(this))
}
