/*
 * Flow collector that passes each upload state it receives to the fragment's renderUpload.
 */
package com.velrotra.app

internal class UploadStateCollector(
    private val fragment: VideosFragment,
) :
    kotlinx.coroutines.flow.FlowCollector<VideoUploadManager.State> {
    override suspend fun emit(value: VideoUploadManager.State) {
        fragment.renderUpload(value)
    }
}
