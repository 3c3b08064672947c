/*
 * Sends a comment, or a reply when one is given, and only on success clears the input and reply
 * target before reloading the sheet through the shared reload reference.
 */
package com.velrotra.app

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Posts the comment, then resets the sheet state. The send button is
 * re-enabled whatever the outcome.
 */
internal suspend fun MyProfileFragment.postCommentAndReset(
    video: VideosRepository.Video, text: String, reply: VideosRepository.Comment?,
    input: EditText, replyTo: Ref.ObjectRef<VideosRepository.Comment?>,
    replyBar: LinearLayout, reload: Ref.ObjectRef<() -> Unit>, send: TextView
) {
    try {
        VideosRepository.postComment(act, video, text, reply)
        // Clearing replyTo and hiding the bar makes the next post a top-level comment unless a
        // reply target is chosen again.
        input.setText(""); replyTo.element = null; replyBar.visibility = View.GONE
        reload.element.invoke()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Ui.toast(act, Net.message(e, "Couldn't post your comment"))
    } finally {
        send.isEnabled = true; send.alpha = 1f
    }
}
