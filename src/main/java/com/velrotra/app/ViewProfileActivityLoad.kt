/*
 * Suspending loaders for the profile screen, each storing one fetched value for userId on the
 * activity, then refreshing the adapters that show it, mostly the header and whichever section
 * adapter is currently the body.
 */
package com.velrotra.app

import kotlinx.coroutines.Deferred

// ════════════════════════════════════════════════════════════════════════
// Profile screen loads — each one fills its own state and then refreshes
// the adapters that show it, re-rendering those sections in place.
// ════════════════════════════════════════════════════════════════════════

internal suspend fun ViewProfileActivity.loadProfile(profileD: Deferred<ProfileRepository.Profile?>) {
    guard("Could not load profile") {
        val p = profileD.await()
        if (p == null) {
            Ui.toast(this, "Could not load profile")
            finish()
            // return@guard leaves only the guard block after finish(), so a missing profile
            // changes no field or adapter.
            return@guard
        }
        profile = p
        binding.topTitle.text = p.name
        headerAdapter.refresh()
        // Only the section adapter currently installed as body is refreshed, so a hidden section
        // is not redrawn here.
        if (body == aboutAdapter) aboutAdapter.refresh()
        if (body == rewardsAdapter) rewardsAdapter.refresh()
        // Follow state is seeded only for creator-mode profiles belonging to someone other than
        // the viewer.
        if (p.creatorMode && userId != meId) {
            // Seed local follow state before redrawing the posts.
            if (ProfileRepository.isFollowing(this, userId)) following.add(userId)
            // Marking rows 0 to itemCount changed rebinds every post with the updated following
            // set.
            postAdapter.notifyItemRangeChanged(0, postAdapter.itemCount)
        }
    }
}

internal suspend fun ViewProfileActivity.loadFriends() {
    guard("Could not load friends") {
        friends = ProfileRepository.loadFriendsCount(this, userId)
        headerAdapter.refresh()
        if (body == rewardsAdapter) rewardsAdapter.refresh()
    }
}

internal suspend fun ViewProfileActivity.loadRelationship() {
    guard("Could not load connection status") {
        rel = ProfileRepository.loadRelationship(this, userId)
        headerAdapter.refresh()
    }
}

internal suspend fun ViewProfileActivity.loadVideos() {
    // The count is narrowed with toInt and redrawn only through the rewards section.
    videos = ProfileRepository.loadVideosCount(this, userId).toInt()
    if (body == rewardsAdapter) rewardsAdapter.refresh()
}
