package com.velrotra.app

import java.util.concurrent.CancellationException

/** Marks all notifications as read; cancellation is passed on, other failures are ignored. */
internal class RefreshMarker(
    private val activity: NotificationsActivity,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The CancellationException catch must come first, or the generic Exception catch would
        // swallow cancellation.
        try { NotificationsRepository.markAllRead(activity) } catch (ce: CancellationException) { throw ce } catch (_: Exception) {}
    }
}
