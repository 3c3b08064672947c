// Local stand-in for LiveKit's Android SDK (io.livekit:livekit-android), not the real library.
// Participants without media: the local one "publishes" by flipping flags and keeping a
// publication per source (a camera publication carries a LocalVideoTrack that renders nothing).
package io.livekit.android.room.participant

import android.content.Intent
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

open class Participant(val identity: String) {
    protected val publications = LinkedHashMap<Track.Source, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]
}

class LocalParticipant : Participant("local") {

    fun isMicrophoneEnabled(): Boolean = publications.containsKey(Track.Source.MICROPHONE)
    fun isCameraEnabled(): Boolean = publications.containsKey(Track.Source.CAMERA)
    fun isScreenShareEnabled(): Boolean = publications.containsKey(Track.Source.SCREEN_SHARE)

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean =
        toggle(Track.Source.MICROPHONE, enabled) { LocalAudioTrack("microphone") }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean =
        toggle(Track.Source.CAMERA, enabled) { LocalVideoTrack("camera") }

    /** Screen share needs the MediaProjection permission result, as the real SDK does. */
    suspend fun setScreenShareEnabled(enabled: Boolean, mediaProjectionPermissionResultData: Intent? = null): Boolean {
        if (enabled && mediaProjectionPermissionResultData == null && !isScreenShareEnabled())
            throw IllegalArgumentException("Media Projection permission result data is required")
        return toggle(Track.Source.SCREEN_SHARE, enabled) { LocalVideoTrack("screen") }
    }

    private fun toggle(source: Track.Source, enabled: Boolean, make: () -> Track): Boolean {
        if (enabled) publications.getOrPut(source) { LocalTrackPublication(make(), source) }
        else publications.remove(source)
        return true
    }

    internal fun unpublishAll() = publications.clear()
}

class RemoteParticipant(identity: String) : Participant(identity)
