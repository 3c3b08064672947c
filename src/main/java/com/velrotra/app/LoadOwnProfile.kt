/*
 * Runs applyOwnProfile inside guard, passing a failure message for the profile.
 */
package com.velrotra.app

import kotlinx.coroutines.Deferred

internal suspend fun MyProfileFragment.loadOwnProfile(ownD: Deferred<OwnProfileRepository.Own>) = guard("Couldn't load your profile") { applyOwnProfile(ownD) }
