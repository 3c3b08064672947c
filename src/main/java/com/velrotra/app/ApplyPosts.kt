/*
 * Awaits both the profile and the Me result, caches Me, then loads, caches and shows the posts
 * before re-rendering the body.
 */
package com.velrotra.app

import kotlinx.coroutines.Deferred

internal suspend fun MyProfileFragment.applyPosts(ownD: Deferred<OwnProfileRepository.Own>, meD: Deferred<PostsRepository.Me>) {
    val o = ownD.await()
    val m = meD.await()
    me = m
    MyProfileFragment.cacheMe = m
    // Runs only after both awaits, because loading posts needs Me and the profile.
    val r = ProfileRepository.loadPosts(act, m, o.profile)
    posts = r.posts
    MyProfileFragment.cachePosts = r.posts
    postsLoaded = true
    postAdapter.submitList(posts)
    applyBody()
}
