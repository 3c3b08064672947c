package com.velrotra.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrotra.app.ChatRepository.ChatState
import com.velrotra.app.ChatRepository.Message
import com.velrotra.app.ChatRepository.RequestState
import com.velrotra.app.databinding.ActivityChatBinding
import com.velrotra.app.databinding.SheetMessageActionsBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch

// In-chat search, the block and report flows, and the message action sheet
// with its helpers.
// Members declared elsewhere in this class and used here:
//   private fun canSend(): Boolean
//   private fun cancelQueued(m: ChatRepository.Message)
//   internal fun startReply(m: ChatRepository.Message)
//   private fun startEdit(m: ChatRepository.Message)
//   internal fun fail(e: Exception, fallback: String)
class ChatActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityChatBinding
    internal lateinit var adapter: MessageAdapter
    private lateinit var layoutManager: LinearLayoutManager
    internal lateinit var me: String
    internal lateinit var otherId: String
    private var replacing: Message? = null
    private var sending = false
    private var otherName = "this person"
    internal var current: List<Message> = emptyList()

    private var searchMatches: List<String> = emptyList()
    private var searchIndex = -1

    private var state: ChatState = ChatState(RequestState.ACCEPTED, null, false, false)

    // Picks a new file for the attachment being replaced.
    private val pickReplacement: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) replaceMedia(uri)
        }

    private fun runSearch(term: String) {
        val q = term.trim()
        if (q.isEmpty()) {
            searchMatches = emptyList(); searchIndex = -1
            binding.searchCount.text = ""; adapter.highlight(null); return
        }
        // Matches are kept as message ids rather than positions, so each step looks up where the
        // message sits in current now. Matching is a case-insensitive substring test on the
        // trimmed term.
        searchMatches = current.filter { it.content.contains(q, ignoreCase = true) }.map { it.id }
        if (searchMatches.isEmpty()) {
            searchIndex = -1; binding.searchCount.text = "0/0"; adapter.highlight(null)
        } else {
            // Search starts at the last match in list order, and stepping moves from there.
            searchIndex = searchMatches.size - 1
            showMatch()
        }
    }

    private fun stepSearch(dir: Int) {
        if (searchMatches.isEmpty()) return
        // Adding the size before the modulo keeps the index non-negative when stepping back from
        // the first match. With 5 matches, index 0 and dir -1, (0 - 1 + 5) % 5 = 4, so it wraps to
        // the last match. This assumes dir is between -size and size.
        searchIndex = (searchIndex + dir + searchMatches.size) % searchMatches.size
        showMatch()
    }

    private fun showMatch() {
        val targetId = searchMatches[searchIndex]
        binding.searchCount.text = "${searchIndex + 1}/${searchMatches.size}"
        adapter.highlight(targetId)
        // If the matched message is no longer in current, the counter and highlight still update
        // but the list does not scroll.
        val idx = current.indexOfFirst { it.id == targetId }
        // The match is placed about a third of the list's height below the top, not flush at the
        // edge.
        if (idx >= 0) layoutManager.scrollToPositionWithOffset(idx, binding.messages.height / 3)
    }

    // ---------- Block / report ----------

    private fun toggleBlock() {
        // The direction is fixed when the dialog opens, so confirming later applies this choice
        // even if state has changed since.
        val doBlock = !state.iBlocked
        AlertDialog.Builder(this)
            .setMessage(if (doBlock) "Block $otherName? You will no longer receive messages from them."
                        else "Unblock $otherName?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton(if (doBlock) "Block" else "Unblock") { _, _ ->
                lifecycleScope.launch {
                    // Failures are swallowed here, and loadAll runs either way so the screen shows
                    // the real block state.
                    runCatching {
                        if (doBlock) ChatRepository.blockUser(this@ChatActivity, otherId)
                        else ChatRepository.unblockUser(this@ChatActivity, otherId)
                    }
                    loadAll()
                }
            }
            .show()
    }

    private fun pickReason(title: String, onPicked: (String) -> Unit) {
        val reasons = arrayOf("Spam", "Harassment or bullying", "Inappropriate content",
            "Scam or fraud", "Something else")
        AlertDialog.Builder(this).setTitle(title)
            .setItems(reasons) { _, i -> onPicked(reasons[i]) }
            .show()
    }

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
        // Messages with a blank id get no action sheet.
        if (m.id.isBlank()) return
        // Tapping a pending message cancels it from the queue instead of opening actions.
        if (m.pending) { cancelQueued(m); return }
        val sheet = BottomSheetDialog(this)
        val ab = SheetMessageActionsBinding.inflate(layoutInflater)
        sheet.setContentView(ab.root)
        val mine = m.senderId == me
        val canAct = canSend()
        val hasMedia = m.fileType != null
        // The window is 60 * 60 * 1000 = 3,600,000 ms. Delete for everyone is only offered inside
        // it, and an unparsable date gives whatever parseIso returns.
        val withinHour = System.currentTimeMillis() - Ui.parseIso(m.createdAt) < 60 * 60 * 1000L

        // Quick reactions.
        val reactionViews = listOf(ab.emoji1, ab.emoji2, ab.emoji3, ab.emoji4, ab.emoji5, ab.emoji6)
        // REACTIONS must hold at least six entries, one for each reaction view, or this throws.
        reactionViews.forEachIndexed { i, view ->
            val emoji = ChatRepository.REACTIONS[i]
            view.text = emoji
            view.setOnClickListener { sheet.dismiss(); react(m, emoji) }
        }
        ab.emojiRow.visibility = if (canAct) View.VISIBLE else View.GONE

        ab.actReply.visibility = if (canAct) View.VISIBLE else View.GONE
        ab.actReply.setOnClickListener { sheet.dismiss(); startReply(m) }
        ab.actCopy.visibility = if (m.content.isNotBlank()) View.VISIBLE else View.GONE
        ab.actCopy.setOnClickListener { sheet.dismiss(); copyText(m.content) }
        ab.actForward.setOnClickListener { sheet.dismiss(); forward(m) }
        // Edit is offered only for your own text messages that have no attachment.
        ab.actEdit.visibility = if (mine && canAct && !hasMedia && m.content.isNotBlank()) View.VISIBLE else View.GONE
        ab.actEdit.setOnClickListener { sheet.dismiss(); startEdit(m) }
        // Replace is offered for your own attachments, except voice notes.
        ab.actReplace.visibility =
            if (mine && canAct && hasMedia && m.fileType != "audio" && !sending) View.VISIBLE else View.GONE
        ab.actReplace.setOnClickListener {
            sheet.dismiss()
            // The target message is remembered before the picker opens, so its result can be
            // applied to this message.
            replacing = m
            // Audio is left out here, matching the rule that voice notes cannot be replaced.
            pickReplacement.launch(arrayOf("image/*", "video/*", "application/pdf"))
        }
        ab.actDeleteMe.setOnClickListener { sheet.dismiss(); confirmDeleteForMe(m) }
        ab.actDeleteAll.visibility = if (mine && withinHour) View.VISIBLE else View.GONE
        ab.actDeleteAll.setOnClickListener { sheet.dismiss(); confirmDeleteForEveryone(m) }
        // Report is offered only for messages from the other person.
        ab.actReport.visibility = if (mine) View.GONE else View.VISIBLE
        ab.actReport.setOnClickListener {
            sheet.dismiss()
            pickReason("Report this message") { reason ->
                lifecycleScope.launch {
                    try {
                        ChatRepository.reportMessage(this@ChatActivity, m.id, reason)
                        Ui.toast(this@ChatActivity, "Thanks for the report. Our team will review it.")
                    } catch (e: Exception) {
                        fail(e, "Couldn't send the report")
                    }
                }
            }
        }
        sheet.show()
    }

    private fun react(m: Message, emoji: String) {
        lifecycleScope.launch {
            try {
                // Passing the current reactions lets the toggle decide between adding and
                // removing. All reactions for the loaded messages are then reloaded.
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
                    // Any failure counts as not deleted, so the message stays in view and no error
                    // is shown.
                    val deleted = runCatching { ChatRepository.deleteForMe(this@ChatActivity, m) }
                        .getOrDefault(false)
                    // Remove from view right away.
                    if (deleted) adapter.remove(m.id)
                }
            }.show()
    }

    private fun confirmDeleteForEveryone(m: Message) {
        AlertDialog.Builder(this).setMessage("Delete this message for everyone?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch {
                    try {
                        // The message is not removed locally here. On failure the user sees an
                        // error.
                        ChatRepository.deleteForEveryone(this@ChatActivity, m.id)
                    } catch (e: Exception) {
                        fail(e, "Couldn't delete")
                    }
                }
            }.show()
    }

}
