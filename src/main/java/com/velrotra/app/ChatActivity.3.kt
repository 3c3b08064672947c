package com.velrotra.app

import android.content.res.ColorStateList
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrotra.app.databinding.ActivityChatBinding
import java.util.concurrent.CancellationException

class ChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding
    private lateinit var otherId: String
    private lateinit var me: String
    private lateinit var layoutManager: LinearLayoutManager

    private lateinit var adapter: MessageAdapter
    private var current: List<ChatRepository.Message> = emptyList()

    private var sending = false
    /**
     * Until applyState runs, the chat counts as accepted and unblocked, so canSend returns true.
     */
    private var state = ChatRepository.ChatState(ChatRepository.RequestState.ACCEPTED, null, false, false)

    /** True when the user is at (or near) the bottom of the list. */
    private fun isNearBottom(): Boolean {
        val last = layoutManager.findLastVisibleItemPosition()
        // With 10 items, a last visible index of 8 or 9 counts as near bottom; an empty list
        // always does.
        return adapter.itemCount == 0 || last >= adapter.itemCount - 2
    }

    private var loadedOnce = false

    private fun scrollToEnd() {
        if (adapter.itemCount > 0) binding.messages.scrollToPosition(adapter.itemCount - 1)
    }

    private suspend fun refresh() {
        try {
            ChatRepository.ping(this)
            flushOutbox()
            val fresh = ChatRepository.loadMessages(this, otherId)
            // Only server messages are cached; outbox items are appended after them, so pending
            // sends show last.
            ChatCache.saveMessages(this, otherId, fresh)
            val merged = fresh + Outbox.forChat(this, otherId)

            // Auto-scroll only when the list changed, and only on the first load
            // or when the user was already near the bottom.
            val nearBottom = isNearBottom()
            // Read this before submitting, since new items raise itemCount and would make the user
            // look scrolled up.
            current = merged
            if (adapter.submit(merged) && (!loadedOnce || nearBottom)) {
                scrollToEnd()
            }
            loadedOnce = true
            binding.empty.visibility = if (merged.isEmpty()) View.VISIBLE else View.GONE

            // markSeen is called only when an unseen incoming message exists.
            if (fresh.any { it.senderId == otherId && it.receiverId == me && !it.seen }) {
                ChatRepository.markSeen(this, otherId)
            }
            adapter.submitReactions(ChatRepository.loadReactions(this, fresh.map { it.id }))
        } catch (e: Exception) {
            // Rethrown so the coroutine stops instead of being handled as a session error.
            if (e is CancellationException) throw e
            Ui.handleSessionExpired(this, e)
        }
    }

    private suspend fun refreshState() {
        try {
            applyState(ChatRepository.chatState(this, otherId))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Ui.handleSessionExpired(this, e)
        }
    }

    private suspend fun refreshStatus() {
        if (otherId == me) return
        try {
            val profile = ChatRepository.fetchProfile(this, otherId) ?: return
            binding.status.text = Ui.presence(profile.lastSeen)
            profile.avatarUrl?.takeIf { it.isNotBlank() }?.let { showHeaderAvatar(it) }
        } catch (e: Exception) {
            // Profile failures are ignored and never reach the session-expired handling.
            if (e is CancellationException) throw e
        }
    }

    private fun setBusy(busy: Boolean) {
        sending = busy
        binding.send.isEnabled = !busy
        binding.send.alpha = if (busy) 0.5f else 1f
        binding.send.backgroundTintList = if (busy) ColorStateList.valueOf(0xFF5A5A6E.toInt()) else null
    }

    private fun canSend(): Boolean =
        !state.iBlocked && !state.blockedByThem &&
            state.request != ChatRepository.RequestState.DECLINED &&
            state.request != ChatRepository.RequestState.PENDING_RECEIVED
}
