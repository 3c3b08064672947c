package com.velrotra.app

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

/**
 * Process-wide, single-track player for voice notes. Only one note plays at a time: starting
 * another stops the current one.
 *
 * [listener] is notified whenever play/pause/progress/completion changes for a track.
 */
object VoiceNotePlayer {

    private var player: MediaPlayer? = null
    var currentId: String? = null
        private set
    var playing = false
        private set
    private var prepared = false

    /** Fired whenever the current track's state changes. */
    var listener: ((messageId: String) -> Unit)? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 250 ms while playing, so the listener gets about four progress
     * updates a second. It stops rescheduling once playing is false.
     */
    private val tick = object : Runnable {
        override fun run() {
            currentId?.let { listener?.invoke(it) }
            if (playing) handler.postDelayed(this, 250)
        }
    }

    /** Milliseconds elapsed in the current track (0 when idle). */
    fun positionMs(): Int = try { player?.currentPosition ?: 0 } catch (_: Exception) { 0 }
    /** Total track duration in ms, valid once prepared (0 before that). */
    fun durationMs(): Int = try { if (prepared) player?.duration ?: 0 else 0 } catch (_: Exception) { 0 }

    /**
     * Toggle playback for [id]/[url]. Tapping the track that's already loaded pauses or
     * resumes it; tapping a different track stops the old one and prepares the new one from
     * [startFraction] (0..1 of its duration).
     *
     * [onError] fires when the clip can't be played.
     */
    fun toggle(id: String, url: String, onError: () -> Unit, startFraction: Float = 0f) {
        val p = player
        if (currentId == id && p != null) {
            // Taps before onPrepared are ignored, since start/pause would hit the MediaPlayer
            // before it is ready.
            if (!prepared) return               // still preparing
            if (playing) { p.pause(); playing = false }
            else { p.start(); playing = true; handler.post(tick) }
            listener?.invoke(id)
            return
        }
        // Releases the old track and notifies the listener with its id before the new track takes
        // over currentId.
        stop()
        val fresh = MediaPlayer()
        player = fresh; currentId = id; prepared = false; playing = false
        try {
            fresh.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build()
            )
            fresh.setDataSource(url)
            fresh.setOnPreparedListener {
                prepared = true
                // Start from startFraction when one was given.
                if (startFraction > 0f && fresh.duration > 0) {
                    fresh.seekTo((fresh.duration * startFraction).toInt())
                }
                fresh.start(); playing = true
                handler.post(tick)
                listener?.invoke(id)
            }
            fresh.setOnCompletionListener { stop() }
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            fresh.setOnErrorListener { _, _, _ -> stop(); onError(); true }
            fresh.prepareAsync()
            // Fires right away, so observers see the new currentId while it is still preparing.
            listener?.invoke(id)
        } catch (_: Exception) { stop(); onError() }
    }

    /** Seek the currently-loaded track to [ms]. No-op if [id] isn't the active track. */
    fun seekTo(id: String, ms: Int): Boolean {
        val p = player ?: return false
        if (currentId != id || !prepared) return false
        runCatching { p.seekTo(ms) }
        listener?.invoke(id)
        return true
    }

    fun stop() {
        // The id is captured before the fields are cleared, so the listener still learns which
        // track stopped.
        val wasId = currentId
        handler.removeCallbacks(tick)
        // Each call is wrapped separately, so release still runs if stop throws.
        player?.apply { runCatching { stop() }; runCatching { release() } }
        player = null; currentId = null; playing = false; prepared = false
        wasId?.let { listener?.invoke(it) }
    }
}
