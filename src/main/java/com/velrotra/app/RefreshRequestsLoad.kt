/*
 * Reloads incoming requests and links, then stores both on the fragment and its shared copies
 * before recomputing.
 */
package com.velrotra.app

import android.content.Context
import java.util.concurrent.CancellationException

internal suspend fun EveryoneFragment.refreshRequestsLoad(ctx: Context) {
    try {
        val fresh = EveryoneRepository.loadIncoming(ctx)
        val freshLinks = EveryoneRepository.loadLinks(ctx)
        incoming = fresh
        EveryoneFragment.memIncoming = fresh
        links = freshLinks
        EveryoneFragment.memLinks = freshLinks
        recompute()
    } catch (e: Exception) {
        // Cancellation is rethrown so it isn't treated as a session error.
        if (e is CancellationException) throw e
        Ui.handleSessionExpired(act, e)
    }
}
