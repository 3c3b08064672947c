package com.velrotra.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Fetches the own profile and the Me data in parallel and binds each part of
 * the profile as soon as its data arrives; returns the job of the last binding.
 */
fun MyProfileFragment.loadProfileScope(scope: CoroutineScope): Job {
    // Both fetches start at once; each binding below waits only on the data it needs.
    val ownD = scope.async {
        OwnProfileRepository.load(act)
    }
    val meD = scope.async {
        loadMe()
    }
    scope.launch {
        bindOwnProfile(ownD.await())
    }
    scope.launch {
        bindOwnDetails(ownD.await())
    }
    scope.launch {
        bindFragmentExtras()
    }
    // Only this binding waits on both fetches, so the returned job ends after both arrive.
    return scope.launch {
        bindAll(ownD.await(), meD.await())
    }
}
