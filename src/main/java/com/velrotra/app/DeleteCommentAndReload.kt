/*
 * Deletes through the repository, then runs whatever reload lambda the shared reference holds at
 * that moment; other failures show a toast.
 */
package com.velrotra.app

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/** Deletes a comment, then reloads the sheet. */
internal suspend fun MyProfileFragment.deleteCommentAndReload(
    comment: VideosRepository.Comment, reload: Ref.ObjectRef<() -> Unit>
) {
    try {
        VideosRepository.deleteComment(act, comment)
        reload.element.invoke()
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops instead of showing a toast.
        if (e is CancellationException) throw e
        Ui.toast(act, Net.message(e, "Couldn't delete the comment"))
    }
}
