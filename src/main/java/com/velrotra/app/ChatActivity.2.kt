package com.velrotra.app

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrotra.app.ChatRepository.ChatState
import com.velrotra.app.ChatRepository.Message
import com.velrotra.app.ChatRepository.RequestState
import com.velrotra.app.databinding.ActivityChatBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity() {

    private lateinit var adapter: MessageAdapter
    private lateinit var binding: ActivityChatBinding
    private lateinit var layoutManager: LinearLayoutManager
    /** Guards the cached first paint in onCreate. */
    private var loadedOnce = false
    private lateinit var me: String
    private lateinit var otherId: String
    private var realtimeSub: SupabaseRealtime.Subscription? = null
    private var otherName = "this person"
    private var current: List<Message> = emptyList()
    private var state = ChatState(RequestState.ACCEPTED, null, false, false)

    private val avatars = HashMap<String, String?>()
    private val pickFiles: ActivityResultLauncher<Array<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uid = SessionStore.userId(this)
        var oid = intent.getStringExtra("id")
        // A missing chat id just closes the screen, and only a missing session also opens sign-in.
        if (oid == null || uid == null) {
            // Without a session, go to sign-in first.
            if (uid == null) startActivity(Intent(this, AuthActivity::class.java))
            finish()
            return
        }
        me = uid; otherId = oid
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Net.install(this) { online ->
            if (online) lifecycleScope.launch { Net.loadChatOnEnable(this@ChatActivity) }
        }

        otherName = intent.getStringExtra("name") ?: "this person"
        // Show the avatar the launching screen passed along.
        intent.getStringExtra("avatarUrl")?.let { showHeaderAvatar(it) }
        // Tapping the name or the avatar opens the person's profile.
        binding.avatarFrame.setOnClickListener {
            ViewProfileActivity.open(this, otherId)
        }
        binding.name.setOnClickListener {
            ViewProfileActivity.open(this, otherId)
        }
        binding.name.text = otherName
        binding.avatar.text = intent.getStringExtra("initials") ?: "?"
        // Self-chat: no presence line and no menu.
        binding.status.text = if (otherId == me) "Message yourself"
            else Ui.presence(intent.getStringExtra("lastSeen"))
        binding.menu.visibility = if (otherId == me) View.GONE else View.VISIBLE

        adapter = MessageAdapter(
            meId = me,
            onLongPress = { showActions(it) },
            onReact = { msg, emoji -> react(msg, emoji) },
            onReplyTap = { jumpTo(it) },
            onOpenMedia = { msgs, i -> openMedia(msgs, i) },
            onOpenPdf = { openPdf(it) },
            onVoiceTap = { playAudio(it) },
            avatarFor = { id -> avatars[id] },
        )
        // Refresh a voice note's row whenever the player reports on it.
        VoiceNotePlayer.listener = { id ->
            current.indexOfFirst { it.id == id }
                .takeIf { it >= 0 }?.let { adapter.notifyItemChanged(it, "audio") }
        }
        // Stacking from the end keeps a short thread pinned to the bottom, next to the composer.
        layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.messages.layoutManager = layoutManager
        binding.messages.adapter = adapter
        attachSwipeToReply()

        // First paint from the cached thread plus pending outbox rows, unless
        // the live load has already landed.
        lifecycleScope.launch {
            val cached = ChatCache.loadMessages(this@ChatActivity, otherId)
            val pending = Outbox.forChat(this@ChatActivity, otherId)
            // If the live load set loadedOnce first, the cache is skipped so it can't overwrite
            // newer rows. Pending outbox rows go after the cached ones, so 20 cached and 2 pending
            // give 22 rows with the unsent pair last.
            if (!loadedOnce && (cached.isNotEmpty() || pending.isNotEmpty())) {
                current = cached + pending
                adapter.submit(current)
                binding.empty.visibility = View.GONE
                scrollToEnd()
            }
        }

        (binding.back as View).let {
            if (it is ImageView) it.setImageResource(R.drawable.chat_ic_back_arrow)
            else if (it is TextView) {
                it.text = ""
                it.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_ic_back_arrow, 0, 0, 0)
            }
        }
        binding.back.setOnClickListener { finish() }

        // In-chat message search.
        binding.searchClose.setOnClickListener { closeSearch() }
        binding.searchUp.setOnClickListener { stepSearch(-1) }
        binding.searchDown.setOnClickListener { stepSearch(1) }
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                runSearch(s?.toString().orEmpty())
            }
        })
        // A non-blank "search" extra opens the chat in search mode, prefilled.
        intent.getStringExtra("search")?.takeIf { it.isNotBlank() }?.let { prefill ->
            binding.messages.post { openSearch(prefill) }
        }

        binding.send.setOnClickListener { send() }
        binding.menu.setOnClickListener { showMenu() }
        binding.contextClose.setOnClickListener { clearContext() }
        binding.acceptBtn.setOnClickListener { respond(true) }
        binding.declineBtn.setOnClickListener { confirmDecline() }
        binding.noticeAction.setOnClickListener { toggleBlock() }

        // + opens the system picker: images, videos, and PDFs.
        binding.attachBtn.setOnClickListener {
            pickFiles.launch(arrayOf("image/*", "video/*", "application/pdf"))
        }

        binding.micBtn.setOnClickListener { onMicClick() }
        binding.recordCancel.setOnClickListener { finishRecording(false) }
        binding.recordSend.setOnClickListener { finishRecording(true) }
        binding.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) = updateComposer()
        })
        updateComposer()

        // Both sides' avatars, for the message bubbles. A failed read leaves no entry.
        lifecycleScope.launch {
            // In a self-chat both ids match, so distinct() leaves a single read.
            for (id in listOf(me, otherId).distinct()) {
                try {
                    avatars[id] = ChatRepository.fetchProfile(this@ChatActivity, id)?.avatarUrl
                } catch (e: Exception) { if (e is CancellationException) throw e }
            }
            // One full refresh after all reads, even if every read failed.
            adapter.notifyDataSetChanged()
        }

        // Realtime updates for the messages table, once a token is at hand.
        lifecycleScope.launch {
            // Any failure to get a token leaves realtime off for this screen.
            val token = try {
                SessionStore.freshAccessToken(this@ChatActivity)
            } catch (e: Exception) { null }
            if (token != null) {
                SupabaseRealtime.connect(token)
                realtimeSub = SupabaseRealtime.onTable("messages") { handleTableChange(it) }
            }
        }
        lifecycleScope.launch {
            // observeUpdates runs only while the screen is started. It is cancelled on stop and
            // started again on the next start.
            repeatOnLifecycle(Lifecycle.State.STARTED) { observeUpdates() }
        }
    }

    private companion object
}
