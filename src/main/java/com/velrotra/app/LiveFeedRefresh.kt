/*
 * Suspending entry point that delegates straight to the activity's refreshFeed.
 */
package com.velrotra.app

internal suspend fun refreshLiveFeed(activity: LiveClassesActivity) {
    activity.refreshFeed()
}
