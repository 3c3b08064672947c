// Local stand-in for LiveKit's Android SDK (io.livekit:livekit-android), not the real library.
// The real SDK needs WebRTC natives and a LiveKit media server, neither of which runs here. This
// file holds only what the app's LiveVideoEngine calls: LiveKit.create, which hands out a plain
// Room (no video, no network). The last room created is kept so a test can reach it.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /** Stand-in only: the most recent room [create] returned. */
    @Volatile
    var lastRoom: Room? = null
        private set

    fun create(appContext: Context): Room = Room(appContext).also { lastRoom = it }
}
