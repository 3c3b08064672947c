/*
 * Plays one audio clip at a time, named by id, through a single MediaPlayer. toggle either pauses
 * or resumes the clip already loaded, or stops it and calls begin for the new one. begin prepares
 * asynchronously and, if loading or playback fails, retries once with an .mp3 URL built by
 * fallbackUrl. While a clip plays, tick reposts itself every 250 ms and calls onChange, so a UI
 * can poll progress(id). onChange also fires with the affected id when a clip starts, pauses,
 * completes or stops.
 */
package com.velrotra.app

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log

// Process-wide audio playback: one MediaPlayer, one playing id.
object GroupAudio {
    var currentId: String? = null
        private set
    var playing: Boolean = false
        private set
    var onChange: ((playingId: String?) -> Unit)? = null

    private var player: MediaPlayer? = null
    private val ui = Handler(Looper.getMainLooper())
    /**
     * The Runnable stops reposting itself once playing is false, and stop also removes any post
     * still pending.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!playing) return
            onChange?.invoke(currentId)
            ui.postDelayed(this, 250)
        }
    }

    // 0..1 progress of the clip if it is the one loaded.
    fun progress(id: String): Float {
        val p = player ?: return 0f
        if (currentId != id) return 0f
        // A position of 30000 ms in a 120000 ms clip gives 0.25; a duration that is not positive,
        // or a player call that throws, gives 0.
        return try { if (p.duration > 0) p.currentPosition.toFloat() / p.duration else 0f }
        catch (_: Exception) { 0f }
    }

    fun toggle(id: String, url: String, onError: (String) -> Unit) {
        // When the same clip is already loaded, it is paused or resumed instead of loaded again;
        // if pause or start throws, stop drops the player.
        if (currentId == id && player != null) {
            try {
                val p = player!!
                if (playing) { p.pause(); playing = false }
                else { p.start(); playing = true; ui.post(tick) }
            } catch (_: Exception) { stop() }
            onChange?.invoke(id)
            return
        }
        val prev = currentId
        stop()
        begin(id, url, retried = false, onError)
        onChange?.invoke(prev)
        onChange?.invoke(id)
    }

    // Cloudinary video/upload URLs may fail to play; retry once with the .mp3 variant.
    private fun fallbackUrl(url: String): String? {
        // For example, …/video/upload/clip.m4a?x=1 loses its query and its extension and becomes
        // …/video/upload/clip.mp3; a URL that already ends in .mp3 gets no fallback.
        if (!url.contains("res.cloudinary.com") || !url.contains("/video/upload/")) return null
        val base = url.substringBefore('?')
        if (base.endsWith(".mp3", ignoreCase = true)) return null
        return base.substringBeforeLast('.', base) + ".mp3"
    }

    private fun begin(id: String, url: String, retried: Boolean, onError: (String) -> Unit) {
        try {
            val p = MediaPlayer()
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            p.setDataSource(url)
            p.setOnPreparedListener {
                it.start()
                playing = true
                ui.post(tick)
                onChange?.invoke(currentId)
            }
            p.setOnCompletionListener {
                // stop clears currentId, so the finished id is saved first to report it.
                val wasId = currentId
                stop()
                onChange?.invoke(wasId)
            }
            p.setOnErrorListener { _, what, extra ->
                Log.e("GroupAudio", "play failed what=$what extra=$extra url=$url")
                // The retried flag limits the fallback to a single attempt.
                val alt = if (retried) null else fallbackUrl(url)
                if (alt != null) {
                    try { player?.release() } catch (_: Exception) {}
                    player = null; playing = false
                    begin(id, alt, retried = true, onError)
                } else { stop(); onError("$what/$extra") }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                true
            }
            // The player and id are set before prepareAsync, so toggle and both listeners already
            // treat this clip as the loaded one while it prepares.
            player = p
            currentId = id
            p.prepareAsync()
        } catch (e: Exception) {
            Log.e("GroupAudio", "play failed: ${e.message} url=$url")
            val alt = if (retried) null else fallbackUrl(url)
            // A synchronous failure, such as in setDataSource, uses the same single fallback retry
            // as the error listener.
            if (alt != null) {
                try { player?.release() } catch (_: Exception) {}
                player = null
                begin(id, alt, retried = true, onError)
            } else {
                stop(); onError(e.javaClass.simpleName)
            }
        }
    }

    fun stop() {
        val wasId = currentId
        ui.removeCallbacks(tick)
        try { player?.release() } catch (_: Exception) {}
        player = null
        playing = false
        currentId = null
        // Listeners are told only when a clip was actually loaded.
        wasId?.let { onChange?.invoke(it) }
    }
}
