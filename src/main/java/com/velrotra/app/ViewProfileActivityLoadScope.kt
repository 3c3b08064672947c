package com.velrotra.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The returned Job is only the posts launch, the last expression; cancelling it leaves the other
 * launches running.
 */
internal fun ViewProfileActivity.loadScope(scope: CoroutineScope): Job = with(scope) {

        // The viewed profile and the logged-in identity don't depend on
        // each other, so both are fetched in parallel.
        val profileD: Deferred<ProfileRepository.Profile?> = async {
            ProfileRepository.loadProfile(this@loadScope, userId)
        }
        val meD: Deferred<PostsRepository.Me?> = async {
            PostsRepository.loadMe(this@loadScope)
        }

        // Each section renders as soon as its own data arrives instead of
        // the whole screen waiting on the slowest request.
        launch { guard("Could not load profile") {
            // A null profile skips the body, and the posts launch stops on the same null.
            val p = profileD.await() ?: return@guard
            profile = p
            applyBody()
        } }
        launch { guard("Could not load following state") {
            isFollowingThem = ProfileRepository.loadRelationship(this@loadScope, userId, false)
            render()
        } }
        // Only another user's profile can carry an incoming follow request.
        if (userId != meId) {
            launch { guard("Could not load incoming follow request") {
                hasIncomingFollowRequest = ProfileRepository.loadRelationship(this@loadScope, userId, true)
                render()
            } }
        }
        launch { guard("Could not load rewards") { state.loadRewards(this@loadScope) } }
        launch { guard("Could not load posts") {
            // Depends on the viewed profile and on the logged-in identity.
            val resolvedProfile = profileD.await() ?: return@guard
            // A null identity is still passed on to loadPosts, stored in me.
            val resolvedMe = meD.await()

            me = resolvedMe

            val postsResult = ProfileRepository.loadPosts(
                this@loadScope, resolvedMe, resolvedProfile
            )
            posts = postsResult.posts
            postsTotal = postsResult.total
            // Set before submitList and applyBody so the body renders with posts marked loaded.
            postsLoaded = true
            postAdapter.submitList(posts)
            applyBody()

            // Runs after postsTotal is set.
            headerAdapter.refresh()
        } }
}
