/*
 * Loads creator stats only when the awaited profile has creator mode on, then caches them and
 * refreshes the header; any failure other than cancellation is ignored.
 */
package com.velrotra.app

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Deferred

internal suspend fun MyProfileFragment.loadCreatorStats(ownD: Deferred<OwnProfileRepository.Own>) {
        try {
            val o = ownD.await()
            // Non-creators return early, so stats and cacheStats keep their previous values.
            if (!o.profile.creatorMode) return
            val s = CreatorStats.load(act, o.profile.id)
            stats = s
            MyProfileFragment.cacheStats = s
            headerAdapter.refresh()
        } catch (e: Exception) {
            // Stats are optional: failures are ignored, only cancellation propagates.
            if (e is CancellationException) throw e
        }
    }
