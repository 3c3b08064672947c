package com.velrotra.app

import java.util.concurrent.CancellationException

/**
 * Deletes the cleared notifications from the repository and does nothing more.
 * Cancellation is passed on; any other failure is ignored.
 */
internal class ClearAllDeleter(
    private val activity: NotificationsActivity,
    private val ids: List<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            NotificationsRepository.delete(activity, ids)
        } catch (ce: CancellationException) {
            // Rethrown so the coroutine stops when its scope is cancelled. The generic catch below
            // would otherwise swallow cancellation.
            throw ce
        } catch (_: Exception) {
            // The UI is already cleared; a failed delete is ignored.
        }
    }
}
