// Local stand-in for LiveKit's Android SDK (io.livekit:livekit-android), not the real library.
// The room events LiveVideoEngine collects, delivered through a plain SharedFlow. Nothing arrives
// from a media server; the stand-in Room emits Disconnected on disconnect, and a test may emit
// the others through Room.emit.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.SharedFlow

/** Where a room's events are read: [events] is the flow the engine collects. */
interface EventListenable<out T> {
    val events: SharedFlow<T>
}

sealed class RoomEvent(val room: Room) {
    class TrackSubscribed(
        room: Room,
        val track: Track,
        val publication: RemoteTrackPublication,
        val participant: RemoteParticipant,
    ) : RoomEvent(room)

    class TrackUnsubscribed(
        room: Room,
        val track: Track,
        val publication: RemoteTrackPublication,
        val participant: RemoteParticipant,
    ) : RoomEvent(room)

    class Reconnecting(room: Room) : RoomEvent(room)

    class Reconnected(room: Room) : RoomEvent(room)

    class Disconnected(room: Room, val error: Exception?) : RoomEvent(room)

    class ActiveSpeakersChanged(room: Room, val speakers: List<Participant>) : RoomEvent(room)
}
