package com.velrotra.app

import kotlinx.coroutines.Deferred

// Existing connections. memLinks keeps them in memory across fragment re-creation.
internal suspend fun EveryoneFragment.loadConnections(linksD: Deferred<EveryoneRepository.Links>) =
    guard("Couldn't load connections") { applyLinks(linksD) }

private suspend fun EveryoneFragment.applyLinks(linksD: Deferred<EveryoneRepository.Links>) {
    // If await() throws, links and memLinks keep their old values and recompute is skipped.
    links = linksD.await()
    EveryoneFragment.memLinks = links
    recompute()
}
