package com.velrotra.app

import android.content.Intent
import kotlinx.coroutines.delay

/** Starts screen sharing after a short delay, marks sharing as active and re-renders the sheet. */
internal suspend fun LiveRoomActivity.startScreenShareAfterDelay(data: Intent) {
    // Sharing is marked active only after startScreenShare returns, 500 ms later.
    delay(500)
    engine.startScreenShare(data)
    shareActive = true
    toast("You are sharing your screen")
    sheetRender?.invoke()
}
