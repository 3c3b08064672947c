package com.velrotra.app

import android.content.Context
import android.content.Intent

import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The media engine behind Live Video rooms. It joins a LiveKit room (the [Room]), publishes the
 * host's microphone and camera, and renders the current video track into a bound
 * [TextureViewRenderer].
 *
 * The host shows their own camera, while attendees show the remote video they are subscribed to,
 * with a screen share taking precedence over a camera feed.
 */
class LiveVideoEngine(
    context: Context,
    private val scope: CoroutineScope,
    private val listener: Listener,
) {
    /** Callbacks from the engine to the Live Video screen. */
    interface Listener {
        /** The local speaking state changed (derived from LiveKit active-speaker events). */
        fun onLocalSpeaking(speaking: Boolean)

        /** Whether video is currently attached to the preview [TextureViewRenderer]. */
        fun onVideoPresence(hasVideo: Boolean)

        /** Connection state: [connected] true once joined, [reconnecting] true while the SDK
         *  re-establishes the room. */
        fun onConnection(connected: Boolean, reconnecting: Boolean)

        /** A human-readable failure to surface (connect refused, track failure, etc). */
        fun onError(message: String)
    }

    private val appContext = context.applicationContext

    private var room: Room? = null
    private var eventsJob: Job? = null
    private var joinJob: Job? = null

    /** The renderer the engine attaches the active video track to. Bound by the UI via [bind]. */
    private var renderer: TextureViewRenderer? = null
    private var rendererReady = false

    /** The LiveKit video track currently shown in the renderer, or null when none is. */
    private var shownTrack: VideoTrack? = null

    /** Subscribed remote video: a camera feed, and a screen share that takes precedence over it. */
    private var cameraTrack: VideoTrack? = null
    private var screenTrack: VideoTrack? = null

    /** The host's own published camera track, shown in the host preview. */
    private var localCamera: VideoTrack? = null

    /** True when this client is publishing its own camera (the host); false for attendees, who
     *  render only remote tracks. */
    private var isLocalHost = false

    /** When true, subscribed remote audio tracks are disabled on arrival. */
    private var muteRemoteAudio = false

    /** True once a screen share has been started, so the Host Controls toggle can reflect it. */
    var isScreenSharing = false
        private set

    var isConnected = false
        private set

    /** Bind (or rebind) the renderer the video track is attached to. */
    fun bind(view: TextureViewRenderer) {
        renderer = view
        // If the room is already up, attach the renderer and (re)bind whatever track is current.
        val activeRoom = room
        // rendererReady makes sure each room initializes the renderer only once, whether bind runs
        // first or connect does.
        if (activeRoom != null && !rendererReady) {
            activeRoom.initVideoRenderer(view)
            rendererReady = true
        }
        refreshShownTrack()
    }

    /**
     * Join the LiveKit room at [url] using [token], applied against the renderer bound via [bind].
     *
     * [publishAsHost] is true only for the video host, who then publishes microphone and camera.
     * [listenOnly] mutes remote audio. Publishing is best-effort: a microphone or camera failure is
     * reported and the rest of the call stays up.
     */
    fun connect(url: String, token: String, publishAsHost: Boolean, listenOnly: Boolean = false) {
        // This is set before the join begins, so audio tracks subscribed during the connection are
        // already muted.
        muteRemoteAudio = listenOnly
        joinJob = scope.launch {
            try {
                val newRoom = LiveKit.create(appContext)
                // The room is stored before joining, so a bind that arrives mid-join can
                // initialize the renderer against it.
                room = newRoom
                // Bind the renderer up-front so a track can attach immediately; it is reused for
                // every track swap after this.
                renderer?.let {
                    newRoom.initVideoRenderer(it)
                    rendererReady = true
                }

                // The collector starts before connect(), so events emitted while joining still
                // reach handle. It is a child of this coroutine and is cancelled in release.
                eventsJob = launch {
                    newRoom.events.events.collect { handle(it) }
                }

                newRoom.connect(url, token)
                isConnected = true
                listener.onConnection(connected = true, reconnecting = false)

                // Publish the host's own mic + camera ONLY on the host; attendees publish nothing.
                // Best-effort: a denied permission still leaves the rest of the call up.
                if (publishAsHost) {
                    // Mic and camera are wrapped separately, so a microphone failure does not stop
                    // the camera from being published.
                    runCatching { newRoom.localParticipant.setMicrophoneEnabled(true) }
                        .onFailure { listener.onError("Microphone isn't available — check the permission") }
                    runCatching { newRoom.localParticipant.setCameraEnabled(true) }
                        .onFailure { listener.onError("Camera isn't available — check the permission") }
                    // This runs even if the camera failed. localCamera then stays null and the
                    // host preview reports no video.
                    bindLocalCamera()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                listener.onError(e.message ?: "Video connection failed")
            }
        }
    }

    /** Track the remote video the room provides and forward connection and speaker changes. */
    private fun handle(event: RoomEvent) {
        when (event) {
            is RoomEvent.TrackSubscribed -> {
                val track = event.track
                if (track is VideoTrack) {
                    // A screen share is tagged SCREEN_SHARE; any other video counts as camera.
                    when (event.publication.source) {
                        // Any video source other than SCREEN_SHARE, including an untagged one,
                        // replaces the camera slot.
                        Track.Source.SCREEN_SHARE -> screenTrack = track
                        else -> cameraTrack = track
                    }
                    refreshShownTrack()
                } else if (track is RemoteAudioTrack && muteRemoteAudio) {
                    // Disabling the underlying WebRTC track silences playback without
                    // unsubscribing. Looked up reflectively; failures are ignored.
                    runCatching {
                        // getRtcTrack and setEnabled are looked up by name, so any failure leaves
                        // that remote audio track playing.
                        val rtc = track.javaClass.getMethod("getRtcTrack").invoke(track)
                        rtc.javaClass.getMethod("setEnabled", Boolean::class.javaPrimitiveType)
                            .invoke(rtc, false)
                    }
                }
            }
            is RoomEvent.TrackUnsubscribed -> {
                val track = event.track
                // These are cleared before the refresh below, so ending a screen share falls back
                // to the camera feed when one is still subscribed.
                if (track === screenTrack) screenTrack = null
                if (track === cameraTrack) cameraTrack = null
                if (track is VideoTrack) {
                    runCatching { renderer?.let { track.removeRenderer(it) } }
                    // When it was the shown track, the refresh moves off it and reports the
                    // video presence of what is shown next.
                    refreshShownTrack()
                }
            }
            is RoomEvent.Reconnecting -> listener.onConnection(connected = false, reconnecting = true)
            is RoomEvent.Reconnected -> listener.onConnection(connected = true, reconnecting = false)
            is RoomEvent.Disconnected -> {
                isConnected = false
                listener.onConnection(connected = false, reconnecting = false)
            }
            is RoomEvent.ActiveSpeakersChanged ->
                listener.onLocalSpeaking(event.speakers.any { it is LocalParticipant })
            else -> Unit
        }
    }

    /** Re-derive which video track is on screen and rebind the renderer when it changes. The host
     *  shows its own camera; everyone else shows a screen share over a camera feed. */
    private fun refreshShownTrack() {
        // Until a renderer is both bound and initialized there is nothing to draw into. bind and
        // connect call this again once one is.
        val view = renderer ?: return
        if (!rendererReady) return
        // The else branch is screenTrack ?: cameraTrack, so a screen share wins whenever both are
        // subscribed. The host shows only localCamera, even when it is null, and never falls back
        // to remote video.
        val displayed = if (isLocalHost) localCamera else screenTrack ?: cameraTrack
        // Comparing by identity means the same track is never detached and reattached, and
        // onVideoPresence fires only when the shown track actually changes.
        if (displayed === shownTrack) return
        runCatching { shownTrack?.removeRenderer(view) }
        shownTrack = displayed
        runCatching { displayed?.addRenderer(view) }
        listener.onVideoPresence(displayed != null)
    }

    /** Grab the host's own published camera track so the host preview renders local video. */
    private fun bindLocalCamera() {
        isLocalHost = true
        val published = room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)
        localCamera = published?.track as? VideoTrack
        refreshShownTrack()
    }

    /** Flip between the front and rear camera. Reports an error unless this client is publishing
     *  a camera track. */
    fun switchCamera() {
        // Attendees never set localCamera, so on their side this always reports an error.
        val track = localCamera as? LocalVideoTrack
        if (track == null) {
            listener.onError("Camera switch is not available right now")
            return
        }
        runCatching { track.switchCamera() }
            .onFailure { listener.onError("Could not switch camera") }
    }

    /** Publish a screen share using the MediaProjection [permissionData] the host granted. */
    fun startScreenShare(permissionData: Intent) {
        scope.launch {
            try {
                room?.localParticipant?.setScreenShareEnabled(true, permissionData)
                isScreenSharing = true
            } catch (e: Exception) {
                isScreenSharing = false
                listener.onError("Couldn't start screen share")
            }
        }
    }

    /** Stop publishing the host's screen share. Best-effort; the toggle flips regardless so the UI
     *  cannot get stuck in "sharing". */
    fun stopScreenShare() {
        scope.launch {
            runCatching { room?.localParticipant?.setScreenShareEnabled(false) }
            isScreenSharing = false
        }
    }

    /** Mute / unmute the host's microphone. A failure to turn it on is surfaced rather than
     *  crashing the mic handler. */
    fun setMicrophone(on: Boolean) {
        scope.launch {
            try {
                room?.localParticipant?.setMicrophoneEnabled(on)
            } catch (e: Exception) {
                // A failure to mute is swallowed, and only a failure to unmute is reported.
                if (on) listener.onError("Couldn't turn on your microphone")
            }
        }
    }

    /** Detach the renderer and disconnect from the room. Safe to call more than once. */
    fun release() {
        // The collector is cancelled first, so the Disconnected event produced by the teardown
        // below never reaches the listener.
        eventsJob?.cancel()
        eventsJob = null
        joinJob?.cancel()
        joinJob = null
        val view = renderer
        runCatching { shownTrack?.let { if (view != null) it.removeRenderer(view) } }
        shownTrack = null
        cameraTrack = null
        screenTrack = null
        localCamera = null
        val activeRoom = room
        // The field is cleared before disconnecting, so a later bind will not initialize the
        // renderer against a room that is going away.
        room = null
        isConnected = false
        isScreenSharing = false
        if (activeRoom != null) {
            runCatching { activeRoom.disconnect() }
            runCatching { activeRoom.release() }
        }
        // This is reset so that the next connect or bind initializes the renderer again.
        rendererReady = false
        // The view is released here, so the UI must bind a renderer again before video can show.
        runCatching { view?.release() }
        renderer = null
    }
}
