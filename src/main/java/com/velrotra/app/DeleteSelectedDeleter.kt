package com.velrotra.app

import java.util.concurrent.CancellationException

/**
 * Deletes the selected notifications from the repository and does nothing more.
 * Cancellation is passed on; any other failure is ignored.
 */
internal class DeleteSelectedDeleter(
    private val activity: NotificationsActivity,
    private val ids: List<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            NotificationsRepository.delete(activity, ids)
        } catch (ce: CancellationException) {
            // Cancellation must escape so the coroutine can stop. Any other exception is
            // swallowed, and the deletion is silently dropped.
            throw ce
        } catch (_: Exception) { /* a failed delete is ignored */ }
    }
}
