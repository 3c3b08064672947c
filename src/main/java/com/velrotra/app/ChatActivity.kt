/*
 * Runs a one-to-one chat screen: it checks the signed-in user and the partner id from the
 * launching intent, paints the cached thread plus queued outbox rows, then keeps the thread
 * current through refresh, a polling loop that runs only while the screen is started, and a
 * realtime table subscription. Everything shown in the list goes through the `current` property,
 * which loads, sends, edits, deletes and replacements rewrite before handing it to
 * MessageAdapter.submit. The composer is in plain, replying, editing or recording mode, and the
 * `sending` flag set by setBusy blocks new sends, recordings and replacements while one is in
 * flight. Request and block state from ChatRepository.chatState, applied by applyState, decides
 * which banners show and whether the composer row is visible at all.
 */
package com.velrotra.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.load
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrotra.app.ChatRepository.ChatState
import com.velrotra.app.ChatRepository.Message
import com.velrotra.app.ChatRepository.RequestState
import com.velrotra.app.databinding.ActivityChatBinding
import com.velrotra.app.databinding.ItemTrayChipBinding
import com.velrotra.app.databinding.SheetChatMenuBinding
import com.velrotra.app.databinding.SheetMessageActionsBinding
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * One-to-one chat thread: text, photo / video / PDF attachments and
 * recorded voice notes, with a realtime subscription that is closed when
 * the screen is destroyed.
 */
class ChatActivity : AppCompatActivity() {
    /**
     * View binding, assigned in onCreate only after the session and the id extra have been
     * checked, so an early finish leaves it unset and nothing may touch it on that path.
     */
    internal lateinit var binding: ActivityChatBinding
    /**
     * The signed-in user's id and the chat partner's id; they are equal in a self-chat, which
     * hides the presence line and the menu.
     */
    internal lateinit var me: String; internal lateinit var otherId: String
    /**
     * Display name used in banners, dialogs and reply headers; the fallback phrase is kept when
     * the launching intent carries no name.
     */
    private var otherName = "this person"
    internal lateinit var adapter: MessageAdapter
    /**
     * Avatar URLs keyed by user id, read by the adapter through avatarOf at bind time. A key may
     * map to null when the profile has no avatar, while a missing key means its fetch failed or
     * has not finished.
     */
    private val avatars = HashMap<String, String?>()
    /**
     * Stays null when no access token could be obtained; onDestroy closes it when present.
     */
    private var realtimeSub: SupabaseRealtime.Subscription? = null
    /** Guards the cached first paint in onCreate. */
    private var loadedOnce = false
    /**
     * Starts as an accepted chat with the remaining fields null and false, so canSend is true and
     * the composer is usable until refreshState applies the server's answer.
     */
    private var state = ChatRepository.ChatState(ChatRepository.RequestState.ACCEPTED, null, false, false)
    /**
     * startReply clears editing and startEdit clears replyTo, so going through those two methods a
     * reply and an edit are never both in progress.
     */
    internal var replyTo: ChatRepository.Message? = null
    /**
     * When set, send routes the composer text to doEdit instead of sending a new message, and
     * updateComposer hides the attach button.
     */
    private var editing: ChatRepository.Message? = null
    /** A file picked and waiting to be sent. */
    internal class Picked(val uri: Uri, val name: String, val mime: String, val type: String, val size: Long)
    /**
     * Capped at 10 entries by addPicked. Entries are removed by identity, since Picked is a plain
     * class without value equality, so picking the same file twice yields two separate chips.
     */
    internal val picked = ArrayList<Picked>()
    /** Current history oldest → newest. */
    internal var current: List<ChatRepository.Message> = emptyList()
    /**
     * Configured in onCreate with stackFromEnd so a short thread sits against the composer; also
     * used by the near-bottom test and by search scrolling.
     */
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * True only between a successful recorder.start and finishRecording; recordTick and
     * finishRecording both check it, so a second finish call does nothing.
     */
    private var recordingActive = false
    /**
     * Held across the document picker round trip for Replace and cleared as soon as the picker
     * returns, whether or not a file was chosen.
     */
    private var replacing: ChatRepository.Message? = null
    /**
     * Set through setBusy while a send, edit, upload or replacement runs; send, beginRecording,
     * uploadVoice and the Replace action all check it to avoid starting overlapping work.
     */
    private var sending = false

    /**
     * Created on first use, which is always after the activity has been constructed.
     */
    private val recorder by lazy { VoiceNoteRecorder(this) }
    /**
     * Main-looper handler, so each timer tick updates the recording bar on the UI thread.
     */
    private val ticker = Handler(Looper.getMainLooper())

    // Updates the recording timer and stops recording at the voice note limit.
    private val recordTick = object : Runnable {
        override fun run() {
            // Ends the loop once finishRecording or onStop has cleared the flag, even if a tick
            // was already queued.
            if (!recordingActive) return
            val elapsedMs = recorder.elapsedMs()
            binding.recordTimer.text = Ui.duration(elapsedMs)
            // Reposts itself every 200 ms: at 299800 ms elapsed it reposts, and the first tick at
            // or past 300000 ms sends the note through finishRecording(true).
            if (elapsedMs >= MAX_VOICE_MS) {
                finishRecording(true)
            } else {
                ticker.postDelayed(this, 200L)
            }
        }
    }

    /**
     * Launchers are created in field initializers, so registration happens during construction,
     * before the activity is started, as registerForActivityResult requires. A cancelled picker
     * delivers an empty list, which addPicked ignores.
     */
    private val pickFiles: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            addPicked(uris)
        }

    private val pickReplacement: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            val replacing = this.replacing
            // The target is read and cleared before the null check, so a cancelled picker also
            // drops it and a later result cannot pair with an old message.
            this.replacing = null
            if (uri != null && replacing != null) {
                replaceFile(replacing, uri)
            }
        }

    /**
     * A grant starts recording straight away; a refusal only shows a toast and leaves the composer
     * as it was.
     */
    private val askMic: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                beginRecording()
            } else {
                Ui.toast(this, "Allow the microphone to record voice notes")
            }
        }

    /**
     * Ids of messages whose text contains the search term, in thread order from oldest to newest;
     * searchIndex points into this list, with -1 meaning no current match.
     */
    private var searchMatches: List<String> = emptyList()
    private var searchIndex = -1

    private companion object {
        const val MAX_FILES = 10
        /**
         * Voice note length cap in milliseconds; 300000 ms is five minutes, enforced by
         * recordTick.
         */
        const val MAX_VOICE_MS = 300000L
    }

    /**
     * Sets up in a fixed order: session check, binding, header, adapter and list, cached first
     * paint, listeners, avatar fetch, realtime, polling, then a one-time forward send. The
     * launching intent supplies the id, name, initials, avatarUrl, lastSeen, search and forward
     * extras.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uid = SessionStore.userId(this)
        var oid = intent.getStringExtra("id")
        // A missing id only closes the screen; a missing session also opens AuthActivity before
        // closing.
        if (oid == null || uid == null) {
            // Without a session, go to sign-in first.
            if (uid == null) startActivity(Intent(this, AuthActivity::class.java))
            finish()
            return
        }
        me = uid; otherId = oid
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Each time the network callback reports online, refreshOnStart runs in the activity's
        // lifecycle scope.
        Net.install(this) { online ->
            if (online) lifecycleScope.launch { refreshOnStart(this@ChatActivity) }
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

        // Row gestures are routed back to this activity through these callbacks; avatarOf reads
        // the avatars map at bind time, so entries added later appear after the
        // notifyDataSetChanged in the avatar fetch below.
        adapter = MessageAdapter(
            me = me,
            onLongPress = { showActions(it) },
            onReaction = { msg, emoji -> react(msg, emoji) },
            onQuoteClick = { jumpTo(it) },
            onOpenMedia = { msgs, i -> openMedia(msgs, i) },
            onOpenPdf = { openPdf(it) },
            onAudio = { playAudio(it) },
            avatarOf = { id -> avatars[id] },
        )
        // Refresh a voice note's row whenever the player reports on it.
        VoiceNotePlayer.listener = { id ->
            current.indexOfFirst { it.id == id }
                .takeIf { it >= 0 }?.let { adapter.notifyItemChanged(it, "audio") }
        }
        layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.messages.layoutManager = layoutManager
        binding.messages.adapter = adapter
        // The swipe gesture reads messages from current by adapter position, so current must match
        // what the adapter shows.
        attachSwipeToReply()

        // First paint from the cached thread plus pending outbox rows, unless
        // the live load has already landed.
        lifecycleScope.launch {
            // This snapshot may be read while the network load is already in flight; the
            // loadedOnce check keeps it from overwriting a live load that finished first.
            val cached = ChatCache.loadMessages(this@ChatActivity, otherId)
            val pending = Outbox.forChat(this@ChatActivity, otherId)
            if (!loadedOnce && (cached.isNotEmpty() || pending.isNotEmpty())) {
                current = cached + pending
                adapter.submit(current)
                binding.empty.visibility = View.GONE
                scrollToEnd()
            }
        }

        (binding.back as View).let {
            // The back control is typed as View and checked at run time, so the same arrow is
            // applied whether the layout uses an ImageView or a TextView; a TextView's text is
            // cleared so only the drawable shows.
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
        // Every change to the search field reruns the search over current, including the setText
        // calls made by openSearch and closeSearch.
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
            // These MIME filters only narrow the picker; addPicked still checks each file's kind
            // and size itself.
            pickFiles.launch(arrayOf("image/*", "video/*", "application/pdf"))
        }

        binding.micBtn.setOnClickListener { onMicClick() }
        binding.recordCancel.setOnClickListener { finishRecording(false) }
        binding.recordSend.setOnClickListener { finishRecording(true) }
        // Typing swaps the send and mic buttons through updateComposer; the call after this sets
        // the buttons once before any typing happens.
        binding.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) = updateComposer()
        })
        updateComposer()

        // Both sides' avatars, for the message bubbles. A failed read leaves no entry.
        lifecycleScope.launch {
            // distinct() makes a self-chat fetch its single profile once, since me and otherId are
            // the same there.
            for (id in listOf(me, otherId).distinct()) {
                try {
                    avatars[id] = ChatRepository.fetchProfile(this@ChatActivity, id)?.avatarUrl
                } catch (e: Exception) { if (e is CancellationException) throw e }
            }
            // One full rebind after all fetches, so every bubble picks up whichever avatars were
            // loaded.
            adapter.notifyDataSetChanged()
        }

        // Realtime updates for the messages table, once a token is at hand.
        lifecycleScope.launch {
            // A failed token fetch leaves token null and skips realtime altogether, leaving
            // refresh and the polling loop to keep the thread current.
            val token = try {
                SessionStore.freshAccessToken(this@ChatActivity)
            } catch (e: Exception) { null }
            if (token != null) {
                SupabaseRealtime.connect(token)
                // The returned handle is kept so onDestroy can close the subscription.
                realtimeSub = SupabaseRealtime.onTable("messages", ChatRealtimeListener(this@ChatActivity))
            }
        }
        lifecycleScope.launch {
            // The polling loop runs only while the screen is started. It is cancelled on stop and
            // started again on the next start.
            repeatOnLifecycle(Lifecycle.State.STARTED) { PollingLoop(this@ChatActivity).run() }
        }
        // A message forwarded from another chat (handed on by NewChatActivity) is sent here once.
        if (savedInstanceState == null && intent.getBooleanExtra("forward", false)) lifecycleScope.launch {
            // The savedInstanceState check keeps a recreated activity, for example after rotation,
            // from sending the forwarded message a second time; the result is appended without
            // waiting for a refresh.
            try {
                appendSent(ChatRepository.sendMessage(this@ChatActivity, otherId,
                    intent.getStringExtra("fwd_content").orEmpty(), null,
                    ChatRepository.ForwardInfo(intent.getStringExtra("fwd_sender").orEmpty(),
                        intent.getStringExtra("fwd_file_url"), intent.getStringExtra("fwd_file_type"))))
            } catch (e: Exception) { fail(e, "Couldn't forward the message") }
        }
    }

    /** True when the user is at (or near) the bottom of the list. */
    private fun isNearBottom(): Boolean {
        // With 20 items, last visible position 18 counts as near the bottom (18 >= 18) and 17 does
        // not; an empty list always counts as at the bottom.
        val last = layoutManager.findLastVisibleItemPosition()
        return adapter.itemCount == 0 || last >= adapter.itemCount - 2
    }

    private fun scrollToEnd() {
        // Does nothing on an empty adapter, where itemCount - 1 would be -1.
        if (adapter.itemCount > 0) binding.messages.scrollToPosition(adapter.itemCount - 1)
    }

    /**
     * Full reload: ping, send queued outbox messages, fetch the thread, cache it, merge outbox
     * rows back in, update the list, mark incoming messages seen and reload reactions. Flushing
     * before the fetch lets just-flushed messages come back as server rows in fresh. Cancellation
     * is rethrown so the polling loop can stop; other errors go to Ui.handleSessionExpired.
     */
    internal suspend fun refresh() {
        try {
            ChatRepository.ping(this)
            flushOutbox()
            val fresh = ChatRepository.loadMessages(this, otherId)
            // Only server rows are cached; outbox rows are appended after and read from Outbox
            // again on each pass.
            ChatCache.saveMessages(this, otherId, fresh)
            val merged = fresh + Outbox.forChat(this, otherId)

            // Auto-scroll only when the list changed, and only on the first load
            // or when the user was already near the bottom.
            val nearBottom = isNearBottom()
            // nearBottom is measured before submit, since the new rows change which position is
            // the last item.
            current = merged
            // adapter.submit reports whether the list changed; on the first load the view jumps to
            // the end regardless of where it was scrolled.
            if (adapter.submit(merged) && (!loadedOnce || nearBottom)) {
                scrollToEnd()
            }
            // A search prefilled before the first load (the "search" extra) runs on what it loaded.
            if (!loadedOnce && binding.searchBar.isVisible) runSearch(binding.searchInput.text.toString())
            // Set only after a successful load, so a failed load still lets the cached first paint
            // from onCreate apply.
            loadedOnce = true
            binding.empty.visibility = if (merged.isEmpty()) View.VISIBLE else View.GONE

            // Calls markSeen only when the fetched rows hold an unread message from the other
            // person to me, not on every poll.
            if (fresh.any { it.senderId == otherId && it.receiverId == me && !it.seen }) {
                ChatRepository.markSeen(this, otherId)
            }
            // Reactions are requested for server ids only; outbox rows are left out.
            adapter.submitReactions(ChatRepository.loadReactions(this, fresh.map { it.id }))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Ui.handleSessionExpired(this, e)
        }
    }

    /**
     * Loads request and block state and applies it; on failure the previous state stays in effect.
     */
    internal suspend fun refreshState() {
        try {
            applyState(ChatRepository.chatState(this, otherId))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Ui.handleSessionExpired(this, e)
        }
    }

    internal suspend fun refreshStatus() {
        // A self-chat keeps its fixed status line and skips the profile fetch.
        if (otherId == me) return
        try {
            // A null profile leaves status and avatar unchanged; errors other than cancellation
            // are dropped without the session-expiry handling refresh uses.
            val profile = ChatRepository.fetchProfile(this, otherId) ?: return
            binding.status.text = Ui.presence(profile.lastSeen)
            profile.avatarUrl?.takeIf { it.isNotBlank() }?.let { showHeaderAvatar(it) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
    }

    /**
     * While busy the button is disabled, dimmed to half alpha and tinted a fixed grey; a null tint
     * list hands the tint back to the layout.
     */
    internal fun setBusy(busy: Boolean) {
        sending = busy
        binding.send.isEnabled = !busy
        binding.send.alpha = if (busy) 0.5f else 1f
        binding.send.backgroundTintList = if (busy) ColorStateList.valueOf(0xFF5A5A6E.toInt()) else null
    }

    /**
     * Sending is allowed for ACCEPTED, NONE and PENDING_SENT when neither side has blocked;
     * PENDING_RECEIVED needs accepting first and DECLINED does not allow it.
     */
    private fun canSend(): Boolean =
        !state.iBlocked && !state.blockedByThem &&
            state.request != ChatRepository.RequestState.DECLINED &&
            state.request != ChatRepository.RequestState.PENDING_RECEIVED

    private fun applyState(st: ChatRepository.ChatState) {
        state = st
        // The accept banner shows only for a received pending request with no block on either
        // side.
        val requester = !st.iBlocked && !st.blockedByThem &&
            st.request == ChatRepository.RequestState.PENDING_RECEIVED
        binding.requestBanner.visibility = if (requester) View.VISIBLE else View.GONE
        binding.requestText.text = "$otherName wants to chat with you. Accept to reply."
        // The first matching case wins, so blocks take priority over request states; ACCEPTED and
        // PENDING_RECEIVED give no notice, the latter being covered by the banner.
        val notice = when {
            st.iBlocked -> "You blocked this user."
            st.blockedByThem -> "You can't message this user."
            st.request == ChatRepository.RequestState.DECLINED -> "This chat request was declined."
            st.request == ChatRepository.RequestState.PENDING_SENT ->
                "Request sent. You can send up to 2 messages until $otherName accepts."
            st.request == ChatRepository.RequestState.NONE -> "Your first message sends a chat request."
            else -> null
        }
        binding.noticeRow.visibility = if (notice == null) View.GONE else View.VISIBLE
        binding.notice.text = notice.orEmpty()
        // The notice's action button shows only for a block this user made, and leads to
        // toggleBlock, which then offers to unblock.
        binding.noticeAction.visibility = if (st.iBlocked) View.VISIBLE else View.GONE
        binding.inputRow.visibility = if (canSend()) View.VISIBLE else View.GONE
        // Hiding the composer also drops any reply or edit in progress, so it cannot be sent later
        // from an outdated context.
        if (!canSend()) clearContext()
    }

    // ── Accept / decline ────────────────────────────────────────────────────────

    private fun respond(accept: Boolean) {
        // With no request id there is nothing to answer, so the tap does nothing.
        val requestId = state.requestId ?: return
        lifecycleScope.launch {
            try {
                ChatRepository.respondToRequest(this@ChatActivity, requestId, accept)
                Ui.toast(this@ChatActivity, if (accept) "Chat request accepted" else "Chat request declined")
                // State is reloaded before messages, so the banner and composer change first and
                // the thread reload then shows the result of the answer.
                refreshState(); refresh()
            } catch (e: Exception) { fail(e, "Couldn't update the request") }
        }
    }

    private fun confirmDecline() {
        AlertDialog.Builder(this)
            .setMessage("Decline this chat request? Their messages will be removed.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Decline") { _, _ -> respond(false) }
            .show()
    }

    // ── Menu ────────────────────────────────────────────────────────────────────

    private fun showMenu() {
        // A new bottom sheet is built on each tap; the block row's label follows the current
        // state, and each item dismisses the sheet before acting.
        val sheet = BottomSheetDialog(this)
        val menu = SheetChatMenuBinding.inflate(layoutInflater)
        sheet.setContentView(menu.root)
        menu.menuBlock.text = if (state.iBlocked) "Unblock user" else "Block user"
        menu.menuVoice.setOnClickListener { sheet.dismiss(); Ui.toast(this, "Voice calling is coming soon") }
        menu.menuVideo.setOnClickListener { sheet.dismiss(); Ui.toast(this, "Video calling is coming soon") }
        menu.menuSearch.setOnClickListener { sheet.dismiss(); openSearch("") }
        menu.menuProfile.setOnClickListener { sheet.dismiss(); ViewProfileActivity.open(this, otherId) }
        menu.menuClear.setOnClickListener { sheet.dismiss(); confirmClearChat() }
        menu.menuBlock.setOnClickListener { sheet.dismiss(); toggleBlock() }
        menu.menuReport.setOnClickListener { sheet.dismiss(); pickReason("Report $otherName", ReportUserReason(this)) }
        sheet.show()
    }

    private fun confirmClearChat() {
        // The positive button calls the package-level confirmClearChat, fully qualified because
        // this method has the same name and an unqualified call would resolve to itself.
        AlertDialog.Builder(this)
            .setMessage("Clear this chat? The messages are removed for you only.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Clear") { _, _ -> lifecycleScope.launch { com.velrotra.app.confirmClearChat(this@ChatActivity) } }
            .show()
    }

    /**
     * Makes the header image visible and loads it circle-cropped through Coil's shared loader;
     * refreshStatus calls this again with the profile's current URL.
     */
    private fun showHeaderAvatar(url: String) {
        binding.avatarImage.run {
            visibility = View.VISIBLE
            Coil.imageLoader(context).enqueue(
                ImageRequest.Builder(context)
                    .data(url).target(this).transformations(CircleCropTransformation()).build(),
            )
        }
    }

    /** Sends queued offline messages and toasts each distinct reason a message was dropped. */
    internal suspend fun flushOutbox() {
        // distinct() gives one toast per reason, even when several messages were dropped for the
        // same one.
        Outbox.flush(this).dropped.distinct().forEach { Ui.toast(this, it) }
    }

    /** Queue a message created while offline: hand it to the outbox and show it
     *  as a `pending` line. */
    private fun queueOffline(text: String, reply: ChatRepository.ReplyRef?) {
        // The composer is cleared and the reply dropped as in an online send, but no busy state is
        // set since nothing goes to the network.
        Outbox.add(this, otherId, text, reply)
        binding.input.setText("")
        replyTo = null
        binding.contextBar.visibility = View.GONE
        // Replace any previous pending lines for a clean optimistic view.
        current = current.filterNot { it.pending } + Outbox.forChat(this, otherId)
        adapter.submit(current)
        binding.empty.visibility = View.GONE
        scrollToEnd()
    }

    /** Asks to cancel a queued message before it sends. */
    private fun cancelQueued(m: ChatRepository.Message) {
        AlertDialog.Builder(this)
            .setMessage("Cancel sending this message?")
            .setNegativeButton("Keep", null)
            .setPositiveButton("Cancel message") { _, _ ->
                Outbox.remove(this, m.id)
                // Because refresh merges Outbox.forChat back in, removing the outbox entry as well
                // as the row keeps it from reappearing on the next load.
                current = current.filterNot { it.id == m.id }
                adapter.submit(current)
                // The empty placeholder returns when that was the only row.
                binding.empty.visibility = if (current.isEmpty()) View.VISIBLE else View.GONE
            }
            .show()
    }

    // ── In-chat search ──────────────────────────────────────────────────────────

    private fun openSearch(prefill: String) {
        // Setting the text runs runSearch through the watcher; the keyboard is raised only for an
        // empty search.
        binding.searchBar.visibility = View.VISIBLE
        binding.searchInput.setText(prefill)
        binding.searchInput.setSelection(binding.searchInput.text?.length ?: 0)
        binding.searchInput.requestFocus()
        if (prefill.isEmpty()) showKeyboard()
    }

    private fun closeSearch() {
        binding.searchBar.visibility = View.GONE
        // Clearing the input also reruns runSearch with an empty term, which clears the counter;
        // matches and highlight are reset here too.
        binding.searchInput.setText("")
        searchMatches = emptyList(); searchIndex = -1
        adapter.highlight(null)
    }

    // In-chat search, the block and report flows, and the message action sheet
    // with its helpers.
    private fun runSearch(term: String) {
        val q = term.trim()
        // A blank or whitespace-only term clears the matches, the counter and the highlight.
        if (q.isEmpty()) {
            searchMatches = emptyList(); searchIndex = -1
            binding.searchCount.text = ""; adapter.highlight(null); return
        }
        // Case-insensitive substring match over every row in current, pending outbox rows
        // included.
        searchMatches = current.filter { it.content.contains(q, ignoreCase = true) }.map { it.id }
        if (searchMatches.isEmpty()) {
            searchIndex = -1; binding.searchCount.text = "0/0"; adapter.highlight(null)
        } else {
            // Starts on the newest match, the last in thread order; three matches show 3/3.
            searchIndex = searchMatches.size - 1
            showMatch()
        }
    }

    private fun stepSearch(dir: Int) {
        if (searchMatches.isEmpty()) return
        // Adding size before the modulo keeps the index non-negative: with 3 matches, stepping up
        // from 0 gives (0 - 1 + 3) % 3 = 2, and stepping down from 2 gives (2 + 1 + 3) % 3 = 0.
        searchIndex = (searchIndex + dir + searchMatches.size) % searchMatches.size
        showMatch()
    }

    private fun showMatch() {
        val targetId = searchMatches[searchIndex]
        binding.searchCount.text = "${searchIndex + 1}/${searchMatches.size}"
        adapter.highlight(targetId)
        val idx = current.indexOfFirst { it.id == targetId }
        // Places the match about a third of the list height below the top; a match no longer in
        // current only updates the counter and highlight.
        if (idx >= 0) layoutManager.scrollToPositionWithOffset(idx, binding.messages.height / 3)
    }

    // ---------- Block / report ----------

    private fun toggleBlock() {
        // doBlock is true when this user has not blocked the other person yet; one dialog serves
        // both blocking and unblocking.
        val doBlock = !state.iBlocked
        AlertDialog.Builder(this)
            .setMessage(if (doBlock) "Block $otherName? You will no longer receive messages from them."
                        else "Unblock $otherName?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton(if (doBlock) "Block" else "Unblock") { _, _ ->
                lifecycleScope.launch { ToggleBlockTask(!doBlock, this@ChatActivity).run() }
            }
            .show()
    }

    private fun pickReason(title: String, onPicked: (String) -> Unit) {
        // The dialog reports a list index, and the label at that index is what onPicked receives.
        val reasons = arrayOf("Spam", "Harassment or bullying", "Inappropriate content",
            "Scam or fraud", "Something else")
        AlertDialog.Builder(this).setTitle(title)
            .setItems(reasons) { _, i -> onPicked(reasons[i]) }
            .show()
    }

    /**
     * Receives the picked reason; any failure is routed through fail.
     */
    internal fun doReportUser(reason: String) {
        lifecycleScope.launch {
            try {
                ChatRepository.reportUser(this@ChatActivity, otherId, reason)
                Ui.toast(this@ChatActivity, "Reported. Our team will review it.")
            } catch (e: Exception) {
                fail(e, "Couldn't send the report")
            }
        }
    }

    // ---------- Message actions ----------

    private fun showActions(m: Message) {
        // Rows without an id get no sheet, and queued rows get only the cancel dialog.
        if (m.id.isBlank()) return
        if (m.pending) { cancelQueued(m); return }
        val sheet = BottomSheetDialog(this)
        val ab = SheetMessageActionsBinding.inflate(layoutInflater)
        sheet.setContentView(ab.root)
        val mine = m.senderId == me
        val canAct = canSend()
        val hasMedia = m.fileType != null
        // Compares now with the parsed creation time against 3600000 ms: a message sent 59 minutes
        // ago is within the hour, one sent 61 minutes ago is not.
        val withinHour = System.currentTimeMillis() - Ui.parseIso(m.createdAt) < 60 * 60 * 1000L

        // Quick reactions.
        val reactionViews = listOf(ab.emoji1, ab.emoji2, ab.emoji3, ab.emoji4, ab.emoji5, ab.emoji6)
        // Each of the six chips takes the entry of ChatRepository.REACTIONS at its own position,
        // so that list must hold at least six entries.
        reactionViews.forEachIndexed { i, view ->
            val emoji = ChatRepository.REACTIONS[i]
            view.text = emoji
            view.setOnClickListener { sheet.dismiss(); react(m, emoji) }
        }
        // Reacting, replying and editing follow the same rule as sending; copy, forward and
        // delete-for-me are offered regardless of chat state.
        ab.emojiRow.visibility = if (canAct) View.VISIBLE else View.GONE

        ab.actReply.visibility = if (canAct) View.VISIBLE else View.GONE
        ab.actReply.setOnClickListener { sheet.dismiss(); startReply(m) }
        ab.actCopy.visibility = if (m.content.isNotBlank()) View.VISIBLE else View.GONE
        ab.actCopy.setOnClickListener { sheet.dismiss(); copyText(m.content) }
        ab.actForward.setOnClickListener { sheet.dismiss(); forward(m) }
        // Editing is only offered for your own messages that have text and no attachment, while
        // sending is allowed.
        ab.actEdit.visibility = if (mine && canAct && !hasMedia && m.content.isNotBlank()) View.VISIBLE else View.GONE
        ab.actEdit.setOnClickListener { sheet.dismiss(); startEdit(m) }
        // Replace is offered for your own attachments, except voice notes.
        ab.actReplace.visibility =
            if (mine && canAct && hasMedia && m.fileType != "audio" && !sending) View.VISIBLE else View.GONE
        ab.actReplace.setOnClickListener {
            sheet.dismiss()
            // The message is stored in replacing so the picker callback knows which row to update.
            replacing = m
            pickReplacement.launch(arrayOf("image/*", "video/*", "application/pdf"))
        }
        ab.actDeleteMe.setOnClickListener { sheet.dismiss(); confirmDeleteForMe(m) }
        // Delete for everyone is limited to your own messages less than an hour old; report is
        // offered only for the other person's messages.
        ab.actDeleteAll.visibility = if (mine && withinHour) View.VISIBLE else View.GONE
        ab.actDeleteAll.setOnClickListener { sheet.dismiss(); confirmDeleteForEveryone(m) }
        ab.actReport.visibility = if (mine) View.GONE else View.VISIBLE
        ab.actReport.setOnClickListener {
            sheet.dismiss()
            pickReason("Report this message", ReportMessageReason(this, m))
        }
        sheet.show()
    }

    /**
     * Toggles using the adapter's current reactions for that message, then reloads reactions for
     * every row in current and hands the whole map back to the adapter.
     */
    private fun react(m: Message, emoji: String) {
        lifecycleScope.launch {
            try {
                ChatRepository.toggleReaction(this@ChatActivity, m.id, emoji, adapter.reactionsFor(m.id))
                val map = ChatRepository.loadReactions(this@ChatActivity, current.map { it.id })
                adapter.submitReactions(map)
            } catch (e: Exception) {
                fail(e, "Couldn't react")
            }
        }
    }

    private fun copyText(text: String) {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("message", text))
        Ui.toast(this, "Copied")
    }

    private fun forward(m: Message) {
        // Open NewChatActivity in forward mode with the message payload.
        startActivity(Intent(this, NewChatActivity::class.java)
            .putExtra("forward", true)
            .putExtra("fwd_content", m.content)
            .putExtra("fwd_file_url", m.fileUrl)
            .putExtra("fwd_file_type", m.fileType)
            .putExtra("fwd_sender", m.senderId))
    }

    private fun confirmDeleteForMe(m: Message) {
        AlertDialog.Builder(this).setMessage("Delete this message for you only?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch {
                    // Any failure counts as not deleted, so the message stays in view and an error
                    // is shown.
                    val deleted = try { ChatRepository.deleteForMe(this@ChatActivity, m); true }
                        catch (e: Exception) { fail(e, "Couldn't delete the message"); false }
                    // Remove from view right away.
                    if (deleted) { current = current.filterNot { it.id == m.id }; adapter.submit(current) }
                }
            }.show()
    }

    private fun confirmDeleteForEveryone(m: Message) {
        // The positive button calls the package-level confirmDeleteForEveryone, qualified because
        // this method shares its name.
        AlertDialog.Builder(this).setMessage("Delete this message for everyone?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                // The list is refreshed after the server delete; on failure the user sees an error.
                lifecycleScope.launch { com.velrotra.app.confirmDeleteForEveryone(this@ChatActivity, m) }
            }.show()
    }

    internal fun doReportMessage(m: ChatRepository.Message, reason: String) {
        lifecycleScope.launch {
            try {
                ChatRepository.reportMessage(this@ChatActivity, m, reason)
                Ui.toast(this@ChatActivity, "Message reported. Our team will review it.")
            } catch (e: Exception) {
                fail(e, "Couldn't send the report")
            }
        }
    }

    /**
     * Used for quote taps; a quoted message outside the loaded thread shows a toast instead of
     * scrolling.
     */
    private fun jumpTo(id: String) {
        val idx = current.indexOfFirst { it.id == id }
        if (idx >= 0) binding.messages.scrollToPosition(idx)
        else Ui.toast(this, "Original message not found")
    }

    /** Focus the composer and bring up the keyboard. */
    private fun showKeyboard() {
        binding.input.requestFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(binding.input, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Set the send button label (Send, or Save in edit mode) and its content description. */
    private fun setSendLabel(text: String) {
        (binding.send as? TextView)?.text = text
        binding.send.contentDescription = text
    }

    /** Swipe a message sideways to reply to it. The bubble follows the finger up to a fixed
     *  distance while a reply arrow is drawn in the revealed strip. A haptic tick fires once the
     *  finger has travelled past the threshold; releasing there starts the reply, and the bubble
     *  always springs back. */
    private fun attachSwipeToReply() {
        // Sizes are dp scaled by density: at density 2 reply arms at 144 px while the bubble stops
        // at 112 px, so the finger keeps travelling after the bubble has stopped before the reply
        // arms.
        val d = resources.displayMetrics.density
        val threshold = 72 * d
        val maxSwipe = 56 * d
        val replyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#4D8C36FF") } // purple at ~30% alpha
        val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = d * 2.2f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Shared by the callback across gestures: whether the current swipe is armed, and the row
        // position it started on.
        var thresholdPassed = false
        var lastPos = RecyclerView.NO_POSITION

        val cb = object : ItemTouchHelper.SimpleCallback(0, 0) {
            override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int {
                // Own messages swipe toward the start edge and the other person's toward the end;
                // a position outside current gets no swipe at all.
                val item = current.getOrNull(vh.bindingAdapterPosition) ?: return 0
                val mine = item.senderId == me
                val dir = if (mine) ItemTouchHelper.START else ItemTouchHelper.END
                return makeMovementFlags(0, dir)
            }

            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, t: RecyclerView.ViewHolder) = false

            override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(vh, actionState)
                if (vh != null && actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // The position is captured when the swipe starts so clearView can still find
                    // the message after the view is released.
                    lastPos = vh.bindingAdapterPosition
                    thresholdPassed = false
                }
            }

            // The swipe can never complete, so the bubble always snaps back.
            override fun getSwipeThreshold(vh: RecyclerView.ViewHolder) = Float.MAX_VALUE
            // An unreachable escape velocity also stops a fast fling from completing the swipe.
            override fun getSwipeEscapeVelocity(defaultValue: Float) = Float.MAX_VALUE

            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
                // Never fires: the swipe threshold can't be reached.
            }

            override fun onChildDraw(c: Canvas, rv: RecyclerView, vh: RecyclerView.ViewHolder,
                                     dX: Float, dY: Float, actionState: Int, active: Boolean) {
                // Only swipe drawing is customised; any other action state draws as the base class
                // does.
                if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
                    super.onChildDraw(c, rv, vh, dX, dY, actionState, active)
                    return
                }
                val v = vh.itemView
                // The raw distance dX drives arming while the drawn offset is clamped: with
                // threshold 144 px and max 112 px, dX = -90 draws at -90 with progress 0.625, and
                // dX = -160 draws at -112, is armed, and has progress 1.
                val shift = dX.coerceIn(-maxSwipe, maxSwipe)
                val progress = abs(dX).coerceAtMost(threshold) / threshold

                // Tactile tick on threshold cross so the user feels "Reply is armed".
                if (active) {
                    // Updated only while the finger is down, so the armed flag at release is what
                    // clearView reads; dragging back under the threshold disarms it.
                    val armed = abs(dX) >= threshold
                    if (armed && !thresholdPassed) v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    thresholdPassed = armed
                }

                if (shift != 0f) {
                    // The revealed strip lies between the bubble's resting edge and its shifted
                    // edge: from the left edge to left plus shift for a rightward swipe, or from
                    // right plus the negative shift to the right edge for a leftward one.
                    val left = if (shift > 0) v.left.toFloat() else v.right + shift
                    val right = if (shift > 0) v.left + shift else v.right.toFloat()
                    c.save()
                    c.clipRect(left, v.top.toFloat(), right, v.bottom.toFloat())
                    c.drawRect(left, v.top.toFloat(), right, v.bottom.toFloat(), replyPaint)

                    // Reply arrow centered in the revealed strip, brightening with progress.
                    val cx = (left + right) / 2f
                    val cy = (v.top + v.bottom) / 2f
                    val s = 10 * d
                    // Icon alpha runs from 130 at rest to 255 once armed; progress 0.625 gives 130
                    // + 78.125, truncated to 208.
                    iconPaint.alpha = (130 + progress * 125).toInt()
                    // Draws a shaft plus two strokes that meet at its left end, forming an arrow
                    // pointing left, sized by s.
                    c.drawPath(Path().apply {
                        moveTo(cx - s * 0.9f, cy); lineTo(cx + s * 0.9f, cy)
                        moveTo(cx - s * 0.15f, cy - s * 0.6f); lineTo(cx - s * 0.9f, cy)
                        moveTo(cx - s * 0.15f, cy + s * 0.6f); lineTo(cx - s * 0.9f, cy)
                    }, iconPaint)
                    c.restore()
                }
                // The base class receives the clamped shift, so the bubble never moves past
                // maxSwipe.
                super.onChildDraw(c, rv, vh, shift, dY, actionState, active)
            }

            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                // Runs after the release and the view's reset; the reply starts only if the swipe
                // was armed at release, and tracking is then reset for the next gesture.
                if (thresholdPassed) current.getOrNull(lastPos)?.let { startReply(it) }
                thresholdPassed = false
                lastPos = RecyclerView.NO_POSITION
            }
        }

        ItemTouchHelper(cb).attachToRecyclerView(binding.messages)
    }

    /**
     * Switching from edit to reply empties the input, which held the message being edited. The
     * header says yourself for your own messages, and rows with blank text show Attachment.
     */
    internal fun startReply(m: ChatRepository.Message) {
        val wasEditing = editing != null
        editing = null
        if (wasEditing) binding.input.setText("")
        replyTo = m
        val who = if (m.senderId == me) "yourself" else otherName
        binding.contextTitle.text = "Replying to $who"
        binding.contextText.text = m.content.ifBlank { "Attachment" }
        binding.contextBar.visibility = View.VISIBLE
        setSendLabel("Send")
        showKeyboard()
    }

    private fun startEdit(m: ChatRepository.Message) {
        // The input gets the original text with the cursor at its end; the watcher's
        // updateComposer call then sees editing set and hides the attach button.
        replyTo = null
        editing = m
        binding.contextTitle.text = "Editing message"
        binding.contextText.text = m.content
        binding.contextBar.visibility = View.VISIBLE
        setSendLabel("Save")
        binding.input.setText(m.content)
        binding.input.setSelection(binding.input.text?.length ?: 0)
        showKeyboard()
    }

    private fun clearContext() {
        // editing is cleared before the input is emptied, so the watcher's updateComposer call
        // sees no edit in progress; ending a reply leaves the typed text in place.
        val wasEditing = editing != null
        replyTo = null
        editing = null
        binding.contextBar.visibility = View.GONE
        setSendLabel("Send")
        if (wasEditing) binding.input.setText("")
    }

    private fun send() {
        // Checks run in order: busy, nothing to send, edit mode, attachments, offline, then the
        // online text send. An empty composer in edit mode does nothing, so erasing the text
        // cannot blank a message.
        val text = binding.input.text?.toString()?.trim().orEmpty()
        if (sending) return
        if (text.isEmpty() && picked.isEmpty()) return

        val editTarget = editing
        if (editTarget != null) {
            if (text.isNotEmpty()) doEdit(editTarget, text)
            return
        }
        val reply = replyTo
        // The quoted preview prefixes attachments with their type, so an image with caption hi
        // becomes [file:image]hi; your own name comes from SessionStore, falling back to You.
        val ref = reply?.let {
            val who = if (it.senderId == me) (SessionStore.name(this) ?: "You") else otherName
            val prefix = it.fileType?.let { t -> "[file:$t]" } ?: ""
            ChatRepository.ReplyRef(it.id, who, prefix + it.content)
        }
        // Attachments go with the caption and reply through sendFiles and never use the offline
        // queue.
        if (picked.isNotEmpty()) { sendFiles(text, ref); return }
        // Text only: when offline, queue the message instead of sending it.
        if (!Net.isOnline(this)) { queueOffline(text, ref); return }

        // Clear the composer up front; the text is restored if the send fails.
        setBusy(true)
        binding.input.setText("")
        replyTo = null
        binding.contextBar.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val m = ChatRepository.sendMessage(this@ChatActivity, otherId, text, ref)
                // The id check skips the append when the message is already in current, for
                // instance when a refresh finished first.
                if (current.none { it.id == m.id }) {
                    current = current + m
                    adapter.submit(current)
                }
                binding.empty.visibility = View.GONE
                scrollToEnd()
                // State is reloaded after each send because a first message can change the request
                // state shown in the notice.
                refreshState()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // An expired session is handled there and nothing is restored to the composer.
                if (Ui.handleSessionExpired(this@ChatActivity, e)) return@launch
                if (Net.isOfflineError(e)) {
                    // Lost connection mid-send — queue it instead of failing.
                    queueOffline(text, ref)
                } else {
                    // Real error: restore the text so the user never loses a typed
                    // message, and put back the reply preview if there was one.
                    binding.input.setText(text)
                    if (reply != null) startReply(reply)
                    Ui.toast(this@ChatActivity, Net.message(e, "Couldn't send"))
                    refreshState()
                }
            } finally {
                // Runs on every outcome, including the offline queue and cancellation, so the send
                // button never stays disabled.
                setBusy(false)
            }
        }
    }

    private fun doEdit(original: ChatRepository.Message, newText: String) {
        // Saving unchanged text just leaves edit mode without a network call.
        if (newText == original.content) {
            clearContext()
            return
        }
        setBusy(true)
        lifecycleScope.launch {
            try {
                ChatRepository.editMessage(this@ChatActivity, original.id, newText)
                // Edit mode ends only on success, and refresh then reloads the edited row; on
                // failure the edited text stays in the composer for another try.
                clearContext()
                refresh()
            } catch (e: Exception) {
                fail(e, "Couldn't edit the message")
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * Shows the send button when there is text, a picked file or an edit in progress,
     * and the mic button otherwise. The attach button is hidden while editing.
     */
    private fun updateComposer() {
        val hasText = !binding.input.text.isNullOrBlank()
        val editing = this.editing != null
        // A blank input with one tray file shows send; an edit in progress shows send even with a
        // blank input, although send ignores a blank edit.
        val showSend = hasText || picked.isNotEmpty() || editing
        binding.send.isVisible = showSend
        binding.micBtn.isVisible = !showSend
        binding.attachBtn.isVisible = !editing
    }

    /** Adds chosen files to the tray, validating type and the 50MB cap. */
    private fun addPicked(uris: List<Uri>) {
        if (uris.isEmpty()) return
        var skipped = 0
        for (uri in uris) {
            // Files beyond the tray's 10 are skipped but still counted: with 8 in the tray and 4
            // valid picks, 2 are added and the toast reports 2 skipped.
            if (picked.size >= 10) {
                skipped++
                continue
            }
            // CloudUpload.describe supplies the name, MIME type, size and kind; the kind also
            // picks the chip style in renderTray.
            val info = CloudUpload.describe(this, uri)
            val kind = info.kind
            // Audio and files of unknown kind are rejected along with ones over the 50MB cap.
            if (kind == null || kind == "audio" || info.size > CloudUpload.MAX_BYTES) {
                skipped++
            } else {
                picked.add(Picked(uri, info.name, info.mime, kind, info.size))
            }
        }
        if (skipped > 0) {
            Ui.toast(this, "$skipped file(s) skipped. Photos, videos and PDFs up to 50MB, max 10 at a time.")
        }
        renderTray()
    }

    /** Renders the buffered attachments as removable thumbnails above the composer. */
    internal fun renderTray() {
        // Every chip is rebuilt on each call; a chip's remove button edits picked and rebuilds the
        // tray again.
        binding.trayItems.removeAllViews()
        for (item in picked) {
            val chipBinding = ItemTrayChipBinding.inflate(layoutInflater, binding.trayItems, false)
            when (item.type) {
                "image" -> {
                    chipBinding.thumb.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                    chipBinding.thumb.load(item.uri) { crossfade(true) }
                }
                "video" -> {
                    chipBinding.thumb.scaleType = android.widget.ImageView.ScaleType.CENTER_INSIDE
                    // Videos and other kinds get a padded stock icon instead of a loaded
                    // thumbnail; the padding is in raw pixels.
                    chipBinding.thumb.setPadding(16, 16, 16, 16)
                    chipBinding.thumb.setImageResource(R.drawable.ic_play_overlay)
                }
                else -> {
                    chipBinding.thumb.scaleType = android.widget.ImageView.ScaleType.CENTER_INSIDE
                    chipBinding.thumb.setPadding(16, 16, 16, 16)
                    chipBinding.thumb.setImageResource(R.drawable.ic_doc)
                }
            }
            chipBinding.remove.setOnClickListener {
                picked.remove(item)
                renderTray()
            }
            binding.trayItems.addView(chipBinding.root)
        }
        // Tray visibility and the send/mic swap follow the list, so emptying the tray with no text
        // brings the mic button back.
        binding.attachTray.isVisible = picked.isNotEmpty()
        updateComposer()
    }

    /**
     * Sends a snapshot of the tray's files in the background.
     * Progress feeds the shared upload bar.
     */
    private fun sendFiles(caption: String, replyRef: ChatRepository.ReplyRef?) {
        setBusy(true)
        // SendFilesTask gets a copy of the tray, so changes to picked during the upload do not
        // change what is being sent.
        val snapshot = picked.toList()
        binding.uploadBar.progress = 0
        binding.uploadBar.isVisible = true
        lifecycleScope.launch { SendFilesTask(snapshot, this@ChatActivity, caption, replyRef).run() }
    }

    /** Replaces a message's attachment with a newly chosen photo, video or PDF. */
    private fun replaceFile(m: ChatRepository.Message, uri: Uri) {
        // Applies the same kind and size rules as addPicked before uploading, then swaps the
        // returned message into current by id.
        val info = CloudUpload.describe(this, uri)
        val kind = info.kind
        if (kind == null || kind == "audio" || info.size > CloudUpload.MAX_BYTES) {
            Ui.toast(this, "Choose a photo, video or PDF up to 50MB")
            return
        }
        setBusy(true)
        binding.uploadBar.progress = 0
        binding.uploadBar.isVisible = true
        lifecycleScope.launch {
            try {
                val url = CloudUpload.upload(
                    this@ChatActivity, uri, info.name, info.mime, info.size, me,
                    ReplaceFileProgress(this@ChatActivity)
                )
                // Only audio attachments carry a duration, so it is null here.
                val newAtt = ChatRepository.Attachment(url, kind, null)
                val replaced = ChatRepository.replaceAttachment(this@ChatActivity, m.id, newAtt)
                current = current.map { if (it.id == replaced.id) replaced else it }
                adapter.submit(current)
                Ui.toast(this@ChatActivity, "File replaced")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (!Ui.handleSessionExpired(this@ChatActivity, e)) {
                    Ui.toast(this@ChatActivity, Net.message(e, "Couldn't replace the file"))
                }
            } finally {
                setBusy(false)
                // The upload bar is hidden on every outcome, including failure and cancellation.
                binding.uploadBar.isVisible = false
            }
        }
    }

    /** Appends a freshly-sent message to the visible thread so the bubble
     *  shows up immediately, but only when a message with the same id
     *  isn't already present. */
    internal fun appendSent(sent: ChatRepository.Message) {
        // Skips the append when a message with that id is already shown, for example one loaded by
        // a refresh; scrolling and the state reload happen either way.
        if (current.none { it.id == sent.id }) {
            current = current + sent
            adapter.submit(current)
        }
        binding.empty.visibility = View.GONE
        scrollToEnd()
        lifecycleScope.launch { refreshState() }
    }

    private fun openMedia(items: List<MediaItem>, index: Int) {
        // The whole media list is passed as JSON along with the tapped index, so the preview
        // receives the other items as well.
        startActivity(
            Intent(this, MediaPreviewActivity::class.java)
                .putExtra("items", Media.toJson(items))
                .putExtra("index", index)
        )
    }

    private fun openPdf(url: String) {
        try {
            // Hands the URL to any app that handles ACTION_VIEW; when none exists startActivity
            // throws ActivityNotFoundException, shown as a toast.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Ui.toast(this, "No app can open this file")
        }
    }

    private fun playAudio(m: ChatRepository.Message) {
        // Rows without a file URL do not play. The player toggles this id and receives whatever
        // seek position the adapter holds for it through takePendingSeek.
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
        // Refuses while busy, since uploadVoice would discard a note finished during another send.
        if (sending) return
        // Stop any playing voice note first.
        VoiceNotePlayer.stop()
        if (!recorder.start()) {
            Ui.toast(this, "Couldn't start recording")
            return
        }
        // Swaps the composer for the recording bar and starts the timer loop; post runs the first
        // tick on the next main-loop pass.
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
        if (!recordingActive) return
        recordingActive = false
        // Removing the queued tick stops further timer updates and automatic finishes.
        ticker.removeCallbacks(recordTick)
        binding.recordBar.visibility = View.GONE
        // The composer returns only if sending is still allowed, since the chat state may have
        // changed during the recording.
        binding.inputRow.visibility = if (canSend()) View.VISIBLE else View.GONE
        if (!send) {
            recorder.cancel()
            return
        }
        val rec = recorder.stop()
        // A null result counts as too short to keep, and nothing is uploaded.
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
        // A note finished while another upload is running is deleted rather than queued.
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
                    UploadVoiceProgress(this@ChatActivity)
                )
                // Duration is in whole seconds, rounded, with a minimum of 1: 2600 ms gives 3,
                // 1400 ms gives 1, and 300 ms rounds to 0 and is raised to 1.
                val attachment = ChatRepository.Attachment(
                    url,
                    "audio",
                    // Never 0.
                    maxOf(1, (rec.durationMs / 1000.0).roundToInt())
                )
                // Sent with empty text and no reply or forward info; the attachment carries the
                // audio.
                val sent = ChatRepository.sendMessage(
                    this@ChatActivity, otherId, "", null, null, attachment
                )
                appendSent(sent)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (!Ui.handleSessionExpired(this@ChatActivity, e)) {
                    Ui.toast(this@ChatActivity, Net.message(e, "Couldn't send the voice note"))
                    refreshState()
                }
            } finally {
                // The local recording file is removed whether the upload and send succeeded,
                // failed or were cancelled.
                rec.file.delete()
                setBusy(false)
                binding.uploadBar.visibility = View.GONE
            }
        }
    }

    /**
     * Leaving the screen stops playback and discards an unfinished recording instead of sending
     * it.
     */
    override fun onStop() {
        super.onStop()
        VoiceNotePlayer.stop()
        if (recordingActive) finishRecording(send = false)
    }

    override fun onDestroy() {
        // Clears the player's listener so it no longer calls into this activity's adapter, then
        // closes the realtime subscription if one was opened.
        VoiceNotePlayer.listener = null
        realtimeSub?.close()
        super.onDestroy()
    }

    /** Centralises expired-session handling for thread actions. */
    internal fun fail(e: Exception, fallback: String) {
        // Cancellation is rethrown so a stopped coroutine stays cancelled; an expired session
        // handled by Ui shows no toast, and any other error shows Net.message with the fallback
        // text.
        if (e is CancellationException) throw e
        if (Ui.handleSessionExpired(this, e)) return
        Ui.toast(this, Net.message(e, fallback))
    }
}
