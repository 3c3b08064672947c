/*
 * Gives LiveRoomActivity a suspend helper that calls loadComments with false.
 */
package com.velrotra.app

internal suspend fun LiveRoomActivity.reloadComments() = loadComments(false)
