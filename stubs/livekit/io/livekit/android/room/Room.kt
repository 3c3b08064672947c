// Local stand-in for LiveKit's Android SDK (io.livekit:livekit-android), not the real library.
// A room that never reaches a server: connect succeeds with a non-blank URL and token and records
// both, the local participant publishes nothing but flips its flags, and no remote track arrives
// unless a test emits one through [emit].
package io.livekit.android.room

import android.content.Context
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class Room internal constructor(@Suppress("unused") private val context: Context) {

    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)

    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = flow
    }

    val localParticipant = LocalParticipant()

    /** Stand-in only: what [connect] was given, and the room's state. */
    var url: String? = null
        private set
    var token: String? = null
        private set
    var isConnected = false
        private set
    var isReleased = false
        private set

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {
        viewRenderer.initialized = true
    }

    suspend fun connect(url: String, token: String) {
        require(url.isNotBlank()) { "LiveKit URL is blank" }
        require(token.isNotBlank()) { "LiveKit token is blank" }
        this.url = url
        this.token = token
        isConnected = true
    }

    fun disconnect() {
        if (!isConnected) return
        isConnected = false
        localParticipant.unpublishAll()
        flow.tryEmit(RoomEvent.Disconnected(this, null))
    }

    fun release() {
        disconnect()
        isReleased = true
    }

    /** Stand-in only: hands [event] to the room's collectors, as a media server would. */
    fun emit(event: RoomEvent): Boolean = flow.tryEmit(event)
}
