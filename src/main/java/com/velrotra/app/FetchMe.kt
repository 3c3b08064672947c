/*
 * Fetches the Me record from PostsRepository using act.
 */
package com.velrotra.app

internal suspend fun MyProfileFragment.fetchMe(): PostsRepository.Me = PostsRepository.loadMe(act)
