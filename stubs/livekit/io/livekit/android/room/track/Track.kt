// Local stand-in for LiveKit's Android SDK (io.livekit:livekit-android), not the real library.
// Tracks and publications without media: a video track only keeps the renderers attached to it,
// a remote audio track only an enabled flag on its stand-in WebRTC track.
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer

abstract class Track(val name: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO, UNRECOGNIZED }
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO, UNKNOWN }
}

abstract class VideoTrack(name: String) : Track(name, Kind.VIDEO) {
    /** Stand-in only: the renderers currently attached. */
    val renderers = mutableListOf<TextureViewRenderer>()

    fun addRenderer(renderer: TextureViewRenderer) {
        if (renderer !in renderers) renderers.add(renderer)
    }

    fun removeRenderer(renderer: TextureViewRenderer) {
        renderers.remove(renderer)
    }
}

class LocalVideoTrack(name: String) : VideoTrack(name) {
    /** Stand-in only: how many times the camera was flipped. */
    var switches = 0
        private set

    fun switchCamera() { switches++ }
}

class RemoteVideoTrack(name: String) : VideoTrack(name)

abstract class AudioTrack(name: String) : Track(name, Kind.AUDIO)

class LocalAudioTrack(name: String) : AudioTrack(name)

class RemoteAudioTrack(name: String) : AudioTrack(name) {
    /** Stand-in for the WebRTC track underneath, which LiveVideoEngine mutes by reflection
     *  (getRtcTrack().setEnabled(false)). */
    class RtcTrack { var enabled = true }

    val rtcTrack = RtcTrack()
}

open class TrackPublication(val track: Track?, val source: Track.Source)

class LocalTrackPublication(track: Track?, source: Track.Source) : TrackPublication(track, source)

class RemoteTrackPublication(track: Track?, source: Track.Source) : TrackPublication(track, source)
