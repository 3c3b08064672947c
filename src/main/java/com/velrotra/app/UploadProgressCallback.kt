package com.velrotra.app

// Posts voice upload progress to the progress bar on the UI thread.
internal class UploadProgressCallback(
    private val activity: GroupChatActivity,
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        // The progress bar is a view, so it is only updated on the UI thread.
        activity.runOnUiThread { activity.uploadBar.progress = progress }
    }
}
