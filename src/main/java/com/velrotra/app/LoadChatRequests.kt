package com.velrotra.app

import kotlinx.coroutines.Deferred

// Incoming chat requests; a failure is reported through guard.
internal suspend fun EveryoneFragment.loadChatRequests(
    incD: Deferred<List<EveryoneRepository.Incoming>>,
) = guard("Couldn't load chat requests") { storeIncomingRequests(incD) }
