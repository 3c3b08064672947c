package com.velrotra.app

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.velrotra.app.databinding.ActivityChatBinding
import com.velrotra.app.databinding.SheetChatMenuBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity() {

    private companion object

    private lateinit var binding: ActivityChatBinding
    private lateinit var adapter: MessageAdapter
    private lateinit var otherId: String
    private var otherName = "this person"
    private var current: List<ChatRepository.Message> = emptyList()
    private var replyTo: ChatRepository.Message? = null
    /**
     * Until applyState runs, the chat is treated as accepted with no request id and no blocks.
     */
    private var state = ChatRepository.ChatState(ChatRepository.RequestState.ACCEPTED, null, false, false)

    private fun applyState(st: ChatRepository.ChatState) {
        state = st
        // The banner appears only for a request received from them and only while neither side has
        // blocked the other. A block hides it even if a request is pending.
        val requester = !st.iBlocked && !st.blockedByThem &&
            st.request == ChatRepository.RequestState.PENDING_RECEIVED
        binding.requestBanner.visibility = if (requester) View.VISIBLE else View.GONE
        binding.requestText.text = "$otherName wants to chat with you. Accept to reply."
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
        binding.noticeAction.visibility = if (st.iBlocked) View.VISIBLE else View.GONE
        binding.inputRow.visibility = if (canSend()) View.VISIBLE else View.GONE
        // Once sending is not allowed, any reply or context state is dropped along with the hidden
        // input row.
        if (!canSend()) clearContext()
    }

    // ── Accept / decline ────────────────────────────────────────────────────────

    private fun respond(accept: Boolean) {
        // Without a request id there is nothing to accept or decline, so this returns silently.
        val requestId = state.requestId ?: return
        lifecycleScope.launch {
            try {
                ChatRepository.respondToRequest(this@ChatActivity, requestId, accept)
                Ui.toast(this@ChatActivity, if (accept) "Chat request accepted" else "Chat request declined")
                // The state is reloaded before the messages, so the banner and input reflect the
                // new request status.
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
        menu.menuReport.setOnClickListener { sheet.dismiss(); pickReason("Report $otherName", ReportReasonHandler(this)) }
        sheet.show()
    }

    private fun confirmClearChat() {
        AlertDialog.Builder(this)
            .setMessage("Clear this chat? The messages are removed for you only.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Clear") { _, _ -> lifecycleScope.launch { clearChat(this@ChatActivity) } }
            .show()
    }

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
    private suspend fun flushOutbox() {
        // Each reason is toasted once, even if several messages were dropped for it. For example,
        // three drops with one shared reason give one toast.
        Outbox.flush(this).dropped.distinct().forEach { Ui.toast(this, it) }
    }

    /** Queue a message created while offline: hand it to the outbox and show it
     *  as a `pending` line. */
    private fun queueOffline(text: String?, reply: ChatRepository.ReplyRef?) {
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
                current = current.filterNot { it.id == m.id }
                adapter.submit(current)
                // Removing the last line brings back the empty placeholder.
                binding.empty.visibility = if (current.isEmpty()) View.VISIBLE else View.GONE
            }
            .show()
    }

    // ── In-chat search ──────────────────────────────────────────────────────────

    private var searchMatches: List<String>? = null
    private var searchIndex = 0

    private fun openSearch(prefill: String) {
        binding.searchBar.visibility = View.VISIBLE
        binding.searchInput.setText(prefill)
        // Places the cursor after the prefill. A null text counts as length 0.
        binding.searchInput.setSelection(binding.searchInput.text?.length ?: 0)
        binding.searchInput.requestFocus()
        // The keyboard opens only when there is no prefill to search for.
        if (prefill.isEmpty()) showKeyboard()
    }

    private fun closeSearch() {
        binding.searchBar.visibility = View.GONE
        binding.searchInput.setText("")
        // The matches are reset and -1 marks that no match is selected.
        searchMatches = emptyList(); searchIndex = -1
        adapter.highlight(null)
    }

}
