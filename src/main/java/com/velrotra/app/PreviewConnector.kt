/*
 * Fetches a preview token for one class and connects the video engine with it, showing a fallback
 * status on any failure.
 */
package com.velrotra.app

import android.widget.TextView

internal class PreviewConnector(
    private val activity: LiveClassesActivity,
    private val lc: LiveRepository.LiveClass,
    private val engine: LiveVideoEngine,
    private val status: TextView,
) {
    suspend fun connect() {
        try {
            // A missing token is thrown so it reaches the same fallback.
            val jwt = LiveRepository.liveToken(activity, lc.id, true) ?: throw IllegalStateException("No live token")
            engine.connect(jwt.url, jwt.token, false, true)
        } catch (_: Exception) { status.text = "Preview unavailable" }
    }
}
