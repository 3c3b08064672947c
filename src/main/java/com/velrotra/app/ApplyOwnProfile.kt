/*
 * Awaits the own profile, stores it on the fragment and in the shared cache, then refreshes the
 * header.
 */
package com.velrotra.app

import kotlinx.coroutines.Deferred

internal suspend fun MyProfileFragment.applyOwnProfile(ownD: Deferred<OwnProfileRepository.Own>) {
    val own = ownD.await()
    this.own = own
    MyProfileFragment.cacheOwn = own
    headerAdapter.refresh()
}
