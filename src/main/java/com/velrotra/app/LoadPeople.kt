package com.velrotra.app

import android.content.Context
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The people to show; await() propagates any failure to guard.
internal suspend fun EveryoneFragment.loadPeople(
    usersD: Deferred<List<EveryoneRepository.Person>>, ctx: Context, id: String,
) = guard("Couldn't load people") { applyPeople(usersD, ctx, id) }

private suspend fun EveryoneFragment.applyPeople(
    usersD: Deferred<List<EveryoneRepository.Person>>, ctx: Context, id: String,
) {
    // A failed await() throws before any assignment, so the old people and cache stay.
    people = usersD.await()
    EveryoneFragment.memPeople = people; usersLoaded = true
    // usersLoaded is already true when rescore and recompute run.
    rescore(); recompute()
    // Caches the fetched people so a later launch can show them right away.
    withContext(Dispatchers.IO) { EveryoneRepository.saveCache(ctx, id, people) }
}
