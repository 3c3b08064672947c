/*
 * Loads the profile's posts, stores them with their total on the activity, then refreshes the
 * list, body and header and caches.
 */
package com.velrotra.app

internal suspend fun ViewProfileActivity.loadPostsAndRefresh(me: PostsRepository.Me, profile: ProfileRepository.Profile) {
    val first = ProfileRepository.loadPosts(this, me, profile)
    posts = first.posts
    postsTotal = first.total
    postAdapter.submitList(posts); applyBody(); headerAdapter.refresh(); cacheNow()
}
