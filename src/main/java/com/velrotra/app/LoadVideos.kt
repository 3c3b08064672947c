/*
 * Runs applyVideos inside guard, passing a failure message for the videos.
 */
package com.velrotra.app

internal suspend fun MyProfileFragment.loadVideos() = guard("Couldn't load your videos") { applyVideos() }
