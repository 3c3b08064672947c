package com.velrotra.app

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Minimal M4A/AAC voice-note recorder (MediaRecorder). Records from the mic into a cache file;
 * [stop] (with a short-duration guard via [elapsedMs]) hands back the finished file.
 */
class VoiceNoteRecorder(private val context: Context) {

    class Recording(val file: File, val durationMs: Long)

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    /** Starts capturing. Returns false if the recorder couldn't start (e.g. mic unavailable). */
    fun start(): Boolean {
        // The timestamped name gives each recording its own cache file.
        val out = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            // MediaRecorder needs source, format, encoder and output set in this order before
            // prepare: 64 kbps AAC at 44.1 kHz.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            recorder = r; file = out; startedAt = System.currentTimeMillis()
            true
        } catch (_: Exception) {
            // The fields stay unset on failure, so a later stop returns null.
            runCatching { r.release() }; out.delete(); false
        }
    }

    fun elapsedMs(): Long = if (recorder == null) 0L else System.currentTimeMillis() - startedAt

    /** Stops and returns the recording if it's at least ~0.8s, else drops it and returns null. */
    fun stop(): Recording? {
        val r = recorder ?: return null
        val f = file
        val duration = elapsedMs()
        // The fields are cleared first, so a repeated stop or cancel does nothing.
        recorder = null; file = null
        // stop throws a RuntimeException when no usable audio was captured. That recording is
        // treated as failed and its file is deleted.
        val stopped = try { r.stop(); true } catch (_: RuntimeException) { false }
        runCatching { r.release() }
        // For example, a 500 ms take is deleted and returns null, while an 800 ms take is kept.
        return if (!stopped || f == null || duration < 800L) { f?.delete(); null }
        else Recording(f, duration)
    }

    /** Cancels and discards any in-progress recording. */
    fun cancel() {
        val r = recorder; val f = file
        recorder = null; file = null
        if (r != null) { runCatching { r.stop() }; runCatching { r.release() } }
        f?.delete()
    }
}
