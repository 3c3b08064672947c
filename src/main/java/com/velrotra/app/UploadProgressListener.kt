package com.velrotra.app

/** Mirrors one file's upload progress into the shared bar across a batch. */
internal class UploadProgressListener(
    private val activity: GroupChatActivity,
    private val fileIndex: Int,
    private val files: List<GroupChatActivity.Picked>
) : (Int) -> Unit {
    override fun invoke(fileProgress: Int) {
        activity.runOnUiThread {
            // Spreads progress over the batch: index 1 of 4 files at 50% gives (100 + 50) / 4 =
            // 37.
            activity.uploadBar.progress = (fileIndex * 100 + fileProgress) / files.size
        }
    }
}
