/*
 * Shows the preview status text only while no video is present, and switches it to a fallback
 * message on engine errors.
 */
package com.velrotra.app

import android.view.View
import android.widget.TextView

internal class TicketPreviewListener(
    private val activity: LiveClassesActivity,
    private val status: TextView,
) : LiveVideoEngine.Listener {
    /**
     * Views are changed through runOnUiThread so callbacks from any thread can update them.
     */
    override fun onVideoPresence(hasVideo: Boolean) { activity.runOnUiThread { status.visibility = if (hasVideo) View.GONE else View.VISIBLE } }
    override fun onConnection(connected: Boolean, reconnecting: Boolean) {}
    override fun onLocalSpeaking(speaking: Boolean) {}
    override fun onError(message: String) { activity.runOnUiThread { status.text = "Preview unavailable" } }
}
