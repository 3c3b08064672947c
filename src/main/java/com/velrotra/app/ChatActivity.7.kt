package com.velrotra.app

import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import coil.load
import com.velrotra.app.databinding.ActivityChatBinding
import com.velrotra.app.databinding.ItemTrayChipBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity() {

	private lateinit var binding: ActivityChatBinding
	private lateinit var adapter: MessageAdapter
	private lateinit var me: String

	private var current: List<ChatRepository.Message> = emptyList()
	// The message currently being edited, if any.
	private var editing: ChatRepository.Message? = null

	/** A file chosen for sending, buffered in the tray until sent. */
	private class Picked(
		val uri: Uri,
		val name: String,
		val mime: String,
		val type: String,
		val size: Long,
	)

	// Files chosen for sending, buffered here until they are sent.
	private val picked: ArrayList<Picked> = arrayListOf()

	private fun doEdit(original: ChatRepository.Message, newText: String) {
		/**
		 * Unchanged text only leaves edit mode and makes no server call.
		 */
		if (newText == original.content) {
			clearContext()
			return
		}
		setBusy(true)
		lifecycleScope.launch {
			try {
				ChatRepository.editMessage(this@ChatActivity, original.id, newText)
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
			// Once the tray holds 10 files, the rest are counted as skipped so the toast reports
			// them.
			if (picked.size >= 10) {
				skipped++
				continue
			}
			val info = CloudUpload.describe(this, uri)
			val kind = info.kind
			// 52428800 is 50 × 1024 × 1024 bytes, the 50MB cap. Audio and files of unknown kind
			// are rejected along with oversized ones.
			if (kind == null || kind == "audio" || info.size > 52428800L) {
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
	fun renderTray() {
		// Chips are rebuilt from scratch each time so none are duplicated.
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
				// Picked has no custom equality, so this removes this exact chip's entry even if
				// the same file was picked twice.
				picked.remove(item)
				renderTray()
			}
			binding.trayItems.addView(chipBinding.root)
		}
		binding.attachTray.isVisible = picked.isNotEmpty()
		// Send or mic visibility depends on the tray, so it must be updated after every change.
		updateComposer()
	}

	/**
	 * Sends a snapshot of the tray's files in the background.
	 * Progress feeds the shared upload bar.
	 */
	private fun sendFiles(caption: String, replyRef: ChatRepository.ReplyRef?) {
		setBusy(true)
		// The upload works on a copy, so adding or removing chips while it runs does not change
		// what gets sent.
		val snapshot = picked.toList()
		binding.uploadBar.progress = 0
		binding.uploadBar.isVisible = true
		lifecycleScope.launch { uploadFiles(snapshot, caption, replyRef, this@ChatActivity) }
	}

	/** Replaces a message's attachment with a newly chosen photo, video or PDF. */
	private fun replaceFile(m: ChatRepository.Message, uri: Uri) {
		val info = CloudUpload.describe(this, uri)
		val kind = info.kind
		if (kind == null || kind == "audio" || info.size > 52428800L) {
			Ui.toast(this, "Choose a photo, video or PDF up to 50MB")
			return
		}
		setBusy(true)
		binding.uploadBar.progress = 0
		binding.uploadBar.isVisible = true
		lifecycleScope.launch {
			try {
				val url = CloudUpload.upload(
					this@ChatActivity, uri, info.name, info.mime, info.size, me
				) { percent -> binding.uploadBar.progress = percent }
				val newAtt = ChatRepository.Attachment(url, kind, null)
				val replaced = ChatRepository.replaceAttachment(this@ChatActivity, m.id, newAtt)
				// Only the edited message is swapped in place, so list order is kept without a
				// full refresh.
				current = current.map { if (it.id == replaced.id) replaced else it }
				adapter.submit(current)
				Ui.toast(this@ChatActivity, "File replaced")
			} catch (e: Exception) {
				// Cancellation is rethrown so that leaving the activity stops the coroutine
				// instead of showing an error toast.
				if (e is CancellationException) throw e
				if (!Ui.handleSessionExpired(this@ChatActivity, e)) {
					Ui.toast(this@ChatActivity, Net.message(e, "Couldn't replace the file"))
				}
			} finally {
				// The bar is hidden on success and on failure alike.
				setBusy(false)
				binding.uploadBar.isVisible = false
			}
		}
	}

}
