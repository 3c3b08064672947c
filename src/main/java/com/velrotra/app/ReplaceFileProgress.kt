/*
 * Posts each reported upload percentage to the activity's upload bar on the UI thread.
 */
package com.velrotra.app

internal class ReplaceFileProgress(private val activity: ChatActivity) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        activity.runOnUiThread { activity.binding.uploadBar.progress = percent }
    }
}
