/*
 * Gives LiveRoomActivity a suspend helper that just delegates to refreshHands.
 */
package com.velrotra.app

internal suspend fun LiveRoomActivity.refreshHandsInBackground() = refreshHands()
