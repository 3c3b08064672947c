/*
 * Uploads the picked files one at a time, mapping each file's percentage onto the activity's
 * single upload bar, then sends one message and resets the composer state: picked list, input
 * text, reply target, context bar and tray. Failures other than cancellation go to the
 * session-expiry handler, or else show a toast and reload state. The busy flag and upload bar are
 * cleared in every outcome.
 */
package com.velrotra.app

import android.view.View

import java.util.concurrent.CancellationException

/** Uploads [files], then sends one message carrying a single attachment or a "multi" bundle as JSON. */
internal class SendFilesTask(
    private val files: List<ChatActivity.Picked>,
    private val activity: ChatActivity,
    private val caption: String,
    private val replyRef: ChatRepository.ReplyRef?,
) {
    suspend fun run() {
        try {
            val uploaded = ArrayList<MediaItem>()
            files.forEachIndexed { i, p ->
                val url = CloudUpload.upload(
                    activity,
                    p.uri,
                    p.name,
                    p.mime,
                    p.size,
                    activity.me,
                    { pct ->
                        activity.runOnUiThread {
                            // Overall percent counts i finished files plus this file's pct,
                            // divided by the file count: with 3 files, i=1 and pct=50, the bar
                            // shows 150/3 = 50.
                            activity.binding.uploadBar.progress = (i * 100 + pct) / files.size
                        }
                    },
                )
                uploaded.add(MediaItem(url, p.type, p.name))
            }
            val attachment = if (uploaded.size == 1) {
                ChatRepository.Attachment(uploaded[0].url, uploaded[0].type, null)
            } else {
                ChatRepository.Attachment(Media.toJson(uploaded), "multi", null)
            }
            val sent = ChatRepository.sendMessage(activity,
                activity.otherId, caption, replyRef, null, attachment)
            activity.picked.clear()
            activity.binding.input.setText("")
            activity.replyTo = null
            activity.binding.contextBar.visibility = View.GONE
            activity.renderTray()
            activity.appendSent(sent)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops, and the finally block still
            // runs.
            if (e is CancellationException) throw e
            if (!Ui.handleSessionExpired(activity, e)) {
                Ui.toast(activity, Net.message(e, "Couldn't send the files"))
                activity.refreshState()
            }
        } finally {
            activity.setBusy(false)
            activity.binding.uploadBar.visibility = View.GONE
        }
    }
}
