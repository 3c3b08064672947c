/*
 * Runs applyPosts inside guard with the same deferreds, passing a failure message for the posts.
 */
package com.velrotra.app

import kotlinx.coroutines.Deferred

internal suspend fun MyProfileFragment.loadPosts(ownD: Deferred<OwnProfileRepository.Own>, meD: Deferred<PostsRepository.Me>) = guard("Couldn't load your posts") { applyPosts(ownD, meD) }
