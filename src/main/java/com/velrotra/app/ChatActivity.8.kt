package com.velrotra.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.velrotra.app.databinding.ActivityChatBinding
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * One-to-one chat thread: text, photo / video / PDF attachments and
 * recorded voice notes, with a realtime subscription that is closed when
 * the screen is destroyed.
 */
class ChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding
    private lateinit var adapter: MessageAdapter
    private lateinit var me: String
    private lateinit var otherId: String
    /** Current history oldest → newest. */
    private var current: List<ChatRepository.Message> = emptyList()

    private var realtimeSub: SupabaseRealtime.Subscription? = null

    private var recordingActive = false
    private var sending = false

    private val ticker = Handler(Looper.getMainLooper())

    /** Updates the elapsed-time label while a recording is running. */
    private val recordTick = object : Runnable {
        override fun run() {
            // Whole seconds by integer division; 75 s shows as "1:15".
            val seconds = recorder.elapsedMs() / 1000
            binding.recordTimer.text = "%d:%02d".format(seconds / 60, seconds % 60)
            // The runnable reposts itself every second until finishRecording removes it.
            ticker.postDelayed(this, 1000L)
        }
    }

    /**
     * The result is ignored, so granting access does not start a recording; the mic has to be
     * pressed again.
     */
    private val askMic: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /** Appends a freshly-sent message to the visible thread so the bubble
     *  shows up immediately, but only when a message with the same id
     *  isn't already present. */
    private fun appendSent(sent: ChatRepository.Message) {
        // A message whose id is already in the thread is not added again, so one that arrives
        // twice shows once.
        if (current.none { it.id == sent.id }) {
            current = current + sent
            adapter.submit(current)
        }
        binding.empty.visibility = View.GONE
        scrollToEnd()
        lifecycleScope.launch { refreshState() }
    }

    private fun openMedia(items: List<MediaItem>, index: Int) {
        startActivity(
            Intent(this, MediaPreviewActivity::class.java)
                .putExtra("items", Media.toJson(items))
                .putExtra("index", index)
        )
    }

    private fun openPdf(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Ui.toast(this, "No app can open this file")
        }
    }

    private fun playAudio(m: ChatRepository.Message) {
        // Messages without a file URL have nothing to play.
        val url = m.fileUrl ?: return
        VoiceNotePlayer.toggle(
            m.id, url,
            { Ui.toast(this, "Couldn't play this voice note") },
            adapter.takePendingSeek(m.id)
        )
    }

    // ── Voice notes & uploads ───────────────────────────────────────

    /** Mic press — straight to recording when the permission is held;
     *  otherwise the permission is requested. */
    private fun onMicClick() {
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) beginRecording() else askMic.launch(Manifest.permission.RECORD_AUDIO)
    }

    /** Starts a recording session and swaps the composer row for the
     *  recording bar with its running timer. */
    private fun beginRecording() {
        // No new recording starts while an upload or send is in flight.
        if (sending) return
        // Stop any playing voice note first.
        VoiceNotePlayer.stop()
        // On a failed start the composer row stays visible and no timer runs.
        if (!recorder.start()) {
            Ui.toast(this, "Couldn't start recording")
            return
        }
        recordingActive = true
        binding.inputRow.visibility = View.GONE
        binding.recordBar.visibility = View.VISIBLE
        binding.recordTimer.text = "0:00"
        ticker.post(recordTick)
    }

    /** Ends the active recording: with [send] the recording is stopped and
     *  uploaded (a too-short one is reported instead), otherwise it is
     *  cancelled. */
    private fun finishRecording(send: Boolean) {
        // The guard lets finishRecording be called more than once, for example from onStop after a
        // send has already run.
        if (!recordingActive) return
        recordingActive = false
        ticker.removeCallbacks(recordTick)
        binding.recordBar.visibility = View.GONE
        // The composer row comes back only when canSend() allows it.
        binding.inputRow.visibility = if (canSend()) View.VISIBLE else View.GONE
        if (!send) {
            recorder.cancel()
            return
        }
        val rec = recorder.stop()
        if (rec == null) {
            Ui.toast(this, "Hold on a little longer to record a voice note")
            return
        }
        uploadVoice(rec)
    }

    /** Uploads a finished voice note through [CloudUpload] (progress shown
     *  on [ActivityChatBinding.uploadBar]) and sends it as an `audio`
     *  attachment message whose duration is the recording length in
     *  seconds. The local file is always deleted. */
    private fun uploadVoice(rec: VoiceNoteRecorder.Recording) {
        // This function owns the recording file, so a rejected call still deletes it.
        if (sending) { rec.file.delete(); return }
        setBusy(true)
        binding.uploadBar.progress = 0
        binding.uploadBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val url = CloudUpload.upload(
                    this@ChatActivity,
                    Uri.fromFile(rec.file),
                    "voice-note.m4a",
                    "audio/mp4",
                    rec.file.length(),
                    me,
                    { percent -> binding.uploadBar.progress = percent }
                )
                val attachment = ChatRepository.Attachment(
                    url,
                    "audio",
                    // Never 0.
                    maxOf(1, (rec.durationMs / 1000.0).roundToInt())
                )
                val sent = ChatRepository.sendMessage(
                    this@ChatActivity, otherId, "", null, null, attachment
                )
                appendSent(sent)
            } catch (e: Exception) {
                // Coroutine cancellation, such as when the screen is destroyed mid-upload, must
                // propagate rather than be reported as a failed send.
                if (e is CancellationException) throw e
                // An expired session is handled elsewhere, so no toast or refresh follows.
                if (!Ui.handleSessionExpired(this@ChatActivity, e)) {
                    Ui.toast(this@ChatActivity, Net.message(e, "Couldn't send the voice note"))
                    refreshState()
                }
            } finally {
                // Runs on success, failure and cancellation alike, so the local file is always
                // removed and the composer unlocked.
                rec.file.delete()
                setBusy(false)
                binding.uploadBar.visibility = View.GONE
            }
        }
    }

    override fun onStop() {
        super.onStop()
        VoiceNotePlayer.stop()
        // Leaving the foreground discards an unfinished recording instead of sending it.
        if (recordingActive) finishRecording(send = false)
    }

    override fun onDestroy() {
        // The shared player stops calling back into this screen once it is destroyed.
        VoiceNotePlayer.setListener(null)
        realtimeSub?.close()
        super.onDestroy()
    }

    /** Centralises expired-session handling for thread actions. */
    private fun fail(e: Exception, fallback: String) {
        if (e is CancellationException) throw e
        if (Ui.handleSessionExpired(this, e)) return
        Ui.toast(this, Net.message(e, fallback))
    }

    /** A picked file with the metadata needed to upload it and stamp the
     *  attachment. */
    private class Picked(
        val uri: Uri,
        val name: String,
        val mime: String,
        /** Attachment file type. */
        val type: String,
        val size: Long
    )

    private companion object
}
