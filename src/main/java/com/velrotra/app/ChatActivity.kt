package com.velrotra.app

import android.os.Handler
import android.os.Looper
import android.net.Uri

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.velrotra.app.databinding.ActivityChatBinding

import java.util.ArrayList
import java.util.HashMap

class ChatActivity : AppCompatActivity() {
    private lateinit var binding: ActivityChatBinding
    private var me: String? = null; private var otherId: String? = null
    private var otherName = "this person"
    private lateinit var adapter: MessageAdapter
    private val avatars = HashMap<String, String?>()
    private var realtimeSub: SupabaseRealtime.Subscription? = null
    private var loadedOnce = false
    private var state = ChatRepository.ChatState(ChatRepository.RequestState.ACCEPTED, null, false, false)
    private var replyTo: ChatRepository.Message? = null
    private var editing: ChatRepository.Message? = null
    /** A file picked and waiting to be sent. */
    private class Picked(val uri: Uri, val name: String, val mime: String, val type: String, val size: Long)
    private val picked = ArrayList<Picked>()
    private var current: List<ChatRepository.Message> = emptyList()
    private var layoutManager: LinearLayoutManager? = null
    private var recordingActive = false
    private var replacing: ChatRepository.Message? = null
    private var sending = false

    private val recorder by lazy { VoiceNoteRecorder(this) }
    /**
     * Bound to the main looper so the ticks can update views.
     */
    private val ticker = Handler(Looper.getMainLooper())

    // Updates the recording timer and stops recording at the voice note limit.
    private val recordTick = object : Runnable {
        override fun run() {
            // Once recording stops, this returns without re-posting, which ends the tick loop.
            if (!recordingActive) return
            val elapsedMs = recorder.elapsedMs()
            binding.recordTimer.text = Ui.duration(elapsedMs)
            if (elapsedMs >= MAX_VOICE_MS) {
                finishRecording(true)
            } else {
                // The timer is polled every 200 ms, so a note can run up to about 200 ms past the
                // limit before it is finished.
                ticker.postDelayed(this, 200L)
            }
        }
    }

    /**
     * Launchers are registered as property initializers because AndroidX requires registration
     * before the activity reaches STARTED.
     */
    private val pickFiles: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            addPicked(uris)
        }

    private val pickReplacement: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            val replacing = this.replacing
            this.replacing = null
            if (uri != null && replacing != null) {
                replaceFile(replacing, uri)
            }
        }

    private val askMic: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                beginRecording()
            } else {
                Ui.toast(this, "Allow the microphone to record voice notes")
            }
        }

    private var searchMatches: List<String> = emptyList()
    private var searchIndex = -1

    private companion object {
        const val MAX_FILES = 10
        /**
         * 300000 ms is five minutes.
         */
        const val MAX_VOICE_MS = 300000L
    }
}
