/*
 * Awaits the per-person badge map, stores it on the fragment and in the shared memBadges, then
 * recomputes; guard reports any failure.
 */
package com.velrotra.app

import kotlinx.coroutines.Deferred

// Discover badges, keyed by person.
internal suspend fun EveryoneFragment.loadBadges(
    badgesD: Deferred<Map<String, List<EveryoneRepository.Badge>>>,
) = guard("Couldn't load badges") { applyBadges(badgesD) }

private suspend fun EveryoneFragment.applyBadges(
    badgesD: Deferred<Map<String, List<EveryoneRepository.Badge>>>,
) {
    badges = badgesD.await()
    EveryoneFragment.memBadges = badges
    // Runs only after the await succeeds, so a failed load skips recomputing.
    recompute()
}
