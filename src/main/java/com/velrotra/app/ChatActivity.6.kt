package com.velrotra.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.velrotra.app.databinding.ActivityChatBinding
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity() {

    lateinit var binding: ActivityChatBinding
    lateinit var adapter: MessageAdapter
    lateinit var me: String
    lateinit var otherId: String
    private var otherName: String = "this person"

    var current: List<ChatRepository.Message> = emptyList()
    var replyTo: ChatRepository.Message? = null
    private var editing: ChatRepository.Message? = null
    private var sending: Boolean = false
    val picked = ArrayList<Picked>()

    fun doReportMessage(m: ChatRepository.Message, reason: String) {
        lifecycleScope.launch {
            try {
                ChatRepository.reportMessage(this@ChatActivity, m, reason)
                Ui.toast(this@ChatActivity, "Message reported. Our team will review it.")
            } catch (e: Exception) {
                fail(e, "Couldn't send the report")
            }
        }
    }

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
        val d = resources.displayMetrics.density
        // The arm distance is larger than the drawn limit. On a density-3 screen the bubble stops
        // at 168 px while the finger must travel 216 px, so the bubble pauses before the reply
        // arms.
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
        var thresholdPassed = false
        var lastPos = RecyclerView.NO_POSITION

        val cb = object : ItemTouchHelper.SimpleCallback(0, 0) {
            override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int {
                // A stale or out-of-range adapter position returns 0, which disables swiping for
                // that row. Own messages swipe toward START and others toward END, so each swipe
                // moves away from its own side.
                val item = current.getOrNull(vh.bindingAdapterPosition) ?: return 0
                val mine = item.senderId == me
                val dir = if (mine) ItemTouchHelper.START else ItemTouchHelper.END
                return makeMovementFlags(0, dir)
            }

            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, t: RecyclerView.ViewHolder) = false

            override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(vh, actionState)
                if (vh != null && actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // The position is captured when the swipe begins, because clearView needs it
                    // after the holder has settled.
                    lastPos = vh.bindingAdapterPosition
                    thresholdPassed = false
                }
            }

            // The swipe can never complete, so the bubble always snaps back.
            override fun getSwipeThreshold(vh: RecyclerView.ViewHolder) = Float.MAX_VALUE
            override fun getSwipeEscapeVelocity(defaultValue: Float) = Float.MAX_VALUE

            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
                // Never fires: the swipe threshold can't be reached.
            }

            override fun onChildDraw(c: Canvas, rv: RecyclerView, vh: RecyclerView.ViewHolder,
                                     dX: Float, dY: Float, actionState: Int, active: Boolean) {
                if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
                    super.onChildDraw(c, rv, vh, dX, dY, actionState, active)
                    return
                }
                val v = vh.itemView
                val shift = dX.coerceIn(-maxSwipe, maxSwipe)
                // Progress runs from 0 to 1 and caps once the threshold is reached. At half the
                // threshold it is 0.5, which gives the arrow an alpha of 192 (130 + 0.5 × 125).
                val progress = abs(dX).coerceAtMost(threshold) / threshold

                // Tactile tick on threshold cross so the user feels "Reply is armed".
                if (active) {
                    val armed = abs(dX) >= threshold
                    if (armed && !thresholdPassed) v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    thresholdPassed = armed
                }

                if (shift != 0f) {
                    // Right swipes reveal the strip from the left edge and left swipes reveal it
                    // from the right edge. Clipping keeps the arrow inside that strip.
                    val left = if (shift > 0) v.left.toFloat() else v.right + shift
                    val right = if (shift > 0) v.left + shift else v.right.toFloat()
                    c.save()
                    c.clipRect(left, v.top.toFloat(), right, v.bottom.toFloat())
                    c.drawRect(left, v.top.toFloat(), right, v.bottom.toFloat(), replyPaint)

                    // Reply arrow centered in the revealed strip, brightening with progress.
                    val cx = (left + right) / 2f
                    val cy = (v.top + v.bottom) / 2f
                    val s = 10 * d
                    iconPaint.alpha = (130 + progress * 125).toInt()
                    c.drawPath(Path().apply {
                        moveTo(cx - s * 0.9f, cy); lineTo(cx + s * 0.9f, cy)
                        moveTo(cx - s * 0.15f, cy - s * 0.6f); lineTo(cx - s * 0.9f, cy)
                        moveTo(cx - s * 0.15f, cy + s * 0.6f); lineTo(cx - s * 0.9f, cy)
                    }, iconPaint)
                    c.restore()
                }
                // The clamped shift is passed instead of dX, so the bubble never moves more than
                // maxSwipe however far the finger goes.
                super.onChildDraw(c, rv, vh, shift, dY, actionState, active)
            }

            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                // The reply starts on release only if the threshold was still passed when the
                // finger lifted. The state is then reset for the next swipe.
                if (thresholdPassed) current.getOrNull(lastPos)?.let { startReply(it) }
                thresholdPassed = false
                lastPos = RecyclerView.NO_POSITION
            }
        }

        ItemTouchHelper(cb).attachToRecyclerView(binding.messages)
    }

    fun startReply(m: ChatRepository.Message) {
        val wasEditing = editing != null
        editing = null
        // Clearing the edited text keeps it from being sent as the reply.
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
        replyTo = null
        editing = m
        binding.contextTitle.text = "Editing message"
        binding.contextText.text = m.content
        binding.contextBar.visibility = View.VISIBLE
        setSendLabel("Save")
        binding.input.setText(m.content)
        // Puts the cursor after the existing text. Null text is treated as empty.
        binding.input.setSelection(binding.input.text?.length ?: 0)
        showKeyboard()
    }

    private fun clearContext() {
        val wasEditing = editing != null
        replyTo = null
        editing = null
        binding.contextBar.visibility = View.GONE
        setSendLabel("Send")
        // A reply draft stays in the composer and only edit text is cleared.
        if (wasEditing) binding.input.setText("")
    }

    private fun send() {
        val text = binding.input.text?.toString()?.trim().orEmpty()
        if (sending) return
        if (text.isEmpty() && picked.isEmpty()) return

        val editTarget = editing
        if (editTarget != null) {
            // An edit with blank text does nothing and stays in edit mode. Attachments are ignored
            // while editing.
            if (text.isNotEmpty()) doEdit(editTarget, text)
            return
        }
        val reply = replyTo
        val ref = reply?.let {
            val who = if (it.senderId == me) (SessionStore.name(this) ?: "You") else otherName
            // File replies carry a "[file:type]" prefix before their content.
            val prefix = it.fileType?.let { t -> "[file:$t]" } ?: ""
            ChatRepository.ReplyRef(it.id, who, prefix + it.content)
        }
        // Messages with attachments skip the offline check. Only text-only messages are queued.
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
                // If a message with the same id is already listed, it is not appended a second
                // time.
                if (current.none { it.id == m.id }) {
                    current = current + m
                    adapter.submit(current)
                }
                binding.empty.visibility = View.GONE
                scrollToEnd()
                refreshState()
            } catch (e: Exception) {
                // Cancellation is rethrown so it isn't shown as a send failure. The finally block
                // still clears the busy state.
                if (e is CancellationException) throw e
                // When the session has expired, nothing is restored and no error toast is shown.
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
                setBusy(false)
            }
        }
    }

}
