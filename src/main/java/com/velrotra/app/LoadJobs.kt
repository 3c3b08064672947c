package com.velrotra.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

// Start every load in parallel, then hand each result to its own consumer as it completes.
internal fun EveryoneFragment.loadJobs(scope: CoroutineScope, ctx: Context, uid: String): Job {
    // All five loads start here before any result is awaited, so they run in parallel.
    val profileJob: Deferred<ProfileRepository.Profile?> = scope.async { ProfileRepository.loadProfile(ctx, uid) }
    val peopleJob: Deferred<List<EveryoneRepository.Person>> = scope.async { EveryoneRepository.loadUsers(ctx) }
    val badgesJob = scope.async { loadBadgesAsync(ctx) }
    val linksJob: Deferred<EveryoneRepository.Links> = scope.async { EveryoneRepository.loadLinks(ctx) }
    val inJob: Deferred<List<EveryoneRepository.Incoming>> = scope.async { EveryoneRepository.loadIncoming(ctx) }

    // Each result gets its own guarded consumer, so a slow or failed load never holds back the
    // others.
    scope.launch { guard("Couldn't load your profile") { applyProfile(profileJob) } }
    scope.launch { loadChatRequests(inJob) }
    scope.launch { loadConnections(linksJob) }
    scope.launch { loadPeople(peopleJob, ctx, uid) }

    // Only the badges consumer is returned; cancelling this Job leaves the other four running.
    return scope.launch { loadBadges(badgesJob) }
}
