/*
 * Loads the signed-in user's profile and then the post's comments, turns them into adapter rows
 * grouped under top-level comments, and lets the user post, reply to or delete comments. Data
 * flows from PostsRepository into the comments field, and rebuild combines that list with the
 * expanded set to produce rows. Each successful load also republishes the comment count as the
 * activity result. send and confirmDelete both finish by calling reload, so the list and the count
 * are refreshed after a change. Until loadMe succeeds, me stays null and both send and delete do
 * nothing.
 */
package com.velrotra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import coil.Coil
import coil.request.ImageRequest
import com.velrotra.app.databinding.ActivityCommentsBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Comments for a post: a flat comment list (top-level comments with their
 * replies indented beneath, collapsible), a bottom input with an optional
 * image attachment, and inline reply / delete.
 */
class CommentsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCommentsBinding
    private lateinit var adapter: CommentAdapter

    private var me: PostsRepository.Me? = null
    private lateinit var postId: String
    private lateinit var postOwnerId: String
    private var comments: List<PostsRepository.Comment> = emptyList()
    /**
     * Ids of top-level comments whose replies are currently shown. It is held only in this field,
     * so it starts empty whenever the activity is created.
     */
    private val expanded = HashSet<String>()

    private var replyTo: PostsRepository.Comment? = null
    private var attachedUri: Uri? = null
    /**
     * Blocks a second send while one is in flight. It is set before the coroutine starts and
     * cleared in that coroutine's finally block.
     */
    private var sending = false
    private lateinit var picker: Mentions.Picker

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) setAttachment(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommentsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without a postId there is nothing to load, so the activity finishes and the return
        // leaves onCreate before any views or listeners are set up.
        postId = intent.getStringExtra("postId") ?: run { finish(); return }
        postOwnerId = intent.getStringExtra("postOwnerId") ?: ""
        // The result is set immediately with the incoming count, so leaving before the comments
        // load still returns RESULT_OK with that count unchanged.
        setResult(Activity.RESULT_OK, Intent().putExtra("postId", postId)
            .putExtra("count", intent.getIntExtra("count", 0)))

        // meId falls back to the stored session id while me is still loading, and to an empty
        // string if neither is available.
        adapter = CommentAdapter(
            meId = { me?.id ?: SessionStore.userId(this) ?: "" },
            cb = object : CommentAdapter.Callbacks {
                override fun onReply(c: PostsRepository.Comment) = startReply(c)
                override fun onDelete(c: PostsRepository.Comment) = confirmDelete(c)
                override fun onAuthor(userId: String) = ViewProfileActivity.open(this@CommentsActivity, userId)
                override fun onImage(url: String) {
                    startActivity(Intent(this@CommentsActivity, MediaPreviewActivity::class.java)
                        .putExtra("items", Media.toJson(listOf(MediaItem(url, "image"))))
                        .putExtra("index", 0))
                }
                override fun onToggleReplies(rootId: String) {
                    // add returns false when the id is already present, so one call toggles the
                    // thread: the first tap expands it and the second collapses it.
                    if (!expanded.add(rootId)) expanded.remove(rootId)
                    rebuild()
                }
            },
        )
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter

        binding.back.setOnClickListener { finish() }
        binding.replyCancel.setOnClickListener { clearReply() }
        binding.attachBtn.setOnClickListener { pickImage.launch("image/*") }
        binding.attachRemove.setOnClickListener { setAttachment(null) }
        binding.send.setOnClickListener { send() }
        picker = Mentions.Picker(this, lifecycleScope, binding.input)

        lifecycleScope.launch {
            // A failed profile load is reported, but comments still load; me stays null in that
            // case.
            try { me = PostsRepository.loadMe(this@CommentsActivity) } catch (e: Exception) { fail(e, "Couldn't load your profile") }
            reload()
        }
    }

    private suspend fun reload() {
        try {
            comments = PostsRepository.loadComments(this, postId)
            binding.loading.visibility = View.GONE
            rebuild()
            publishCount()
        } catch (e: Exception) {
            binding.loading.visibility = View.GONE
            fail(e, "Couldn't load comments")
        }
    }

    private fun rebuild() {
        // Comments whose parent is missing are shown as top-level ones.
        val roots = comments.filter { it.parentId == null || comments.none { o -> o.id == it.parentId } }
        val rows = ArrayList<CommentAdapter.Row>()
        // Example: A has no parent, B and C have parentId A, and D's parent is missing. The rows
        // are A with replyCount 2, then B and C if A is expanded, then D as another root.
        for (root in roots) {
            val replies = comments.filter { it.parentId == root.id }
            val isExpanded = expanded.contains(root.id)
            rows.add(CommentAdapter.Row(root, isReply = false, replyCount = replies.size, expanded = isExpanded, replyingTo = null))
            // Each reply row names the root's author as its target, whichever comment the reply
            // was started from.
            if (isExpanded) for (r in replies) rows.add(CommentAdapter.Row(r, isReply = true, replyCount = 0, expanded = false, replyingTo = root.author.name))
        }
        adapter.submit(rows)
        // Emptiness is checked on the comments themselves rather than on the rows, which are never
        // empty when comments exist.
        binding.empty.visibility = if (comments.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * The count covers every loaded comment, replies included, not just top-level ones.
     */
    private fun publishCount() = setResult(Activity.RESULT_OK, Intent().putExtra("postId", postId).putExtra("count", comments.size))

    private fun startReply(c: PostsRepository.Comment) {
        replyTo = c
        binding.replyBar.visibility = View.VISIBLE
        binding.replyText.text = "Replying to ${c.author.name}"
        binding.input.hint = "Reply to ${c.author.name}..."
        binding.input.requestFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(binding.input, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun clearReply() {
        replyTo = null
        binding.replyBar.visibility = View.GONE
        binding.input.hint = "Write a comment..."
    }

    /**
     * Passing null hides the preview. Passing a uri shows the preview and has Coil load that uri
     * into the thumbnail view.
     */
    private fun setAttachment(uri: Uri?) {
        attachedUri = uri
        if (uri == null) binding.attachPreview.visibility = View.GONE
        else {
            binding.attachPreview.visibility = View.VISIBLE
            val thumb = binding.attachThumb
            Coil.imageLoader(thumb.context)
                .enqueue(ImageRequest.Builder(thumb.context).data(uri).target(thumb).build())
        }
    }

    private fun send() {
        val m = me ?: return
        if (sending) return
        val text = binding.input.text?.toString()?.trim().orEmpty()
        val attachment = attachedUri
        if (text.isEmpty() && attachment == null) { Ui.toast(this, "Write something or add an image"); return }
        // The dimmed send button marks the in-flight state.
        sending = true; binding.send.alpha = 0.5f
        val reply = replyTo
        // Replies always attach to the top-level comment id.
        val parentId = reply?.let { it.parentId ?: it.id }

        lifecycleScope.launch {
            try {
                var imageId: String? = null
                if (attachment != null) {
                    val info = CloudUpload.describe(this@CommentsActivity, attachment)
                    if (info.kind != "image") throw IllegalStateException("Only photos can be attached")
                    // The limit is 50 × 1024 × 1024 = 52,428,800 bytes, and both checks run before
                    // any upload starts.
                    if (info.size > 50L * 1024 * 1024) throw IllegalStateException("That file is too large")
                    imageId = CloudUpload.upload(this@CommentsActivity, attachment, info.name, info.mime, info.size, m.id) {}
                }
                // Used mentions are read before picker.reset and the input clearing below discard
                // them.
                val mented = picker.used(text)
                val created = PostsRepository.addComment(
                    this@CommentsActivity, m, postId, postOwnerId, text, imageId, reply, parentId,
                )
                if (mented.isNotEmpty()) {
                    Mentions.remember("post_comment", created.id, mented)
                    // Mention dispatch runs in its own coroutine, so the input reset and reload do
                    // not wait for it.
                    lifecycleScope.launch { Mentions.dispatch(this@CommentsActivity, "post_comment", created.id, postId, mented, m.name, text, "a comment") }
                }
                picker.reset()
                binding.input.setText("")
                setAttachment(null)
                clearReply()
                // The thread the reply went into is expanded, so the new reply is visible after
                // reload.
                parentId?.let { expanded.add(it) }
                reload()
                binding.list.scrollToPosition(adapter.itemCount - 1)
            } catch (e: Exception) {
                fail(e, "Failed to post comment")
            } finally {
                // Because finally runs on success and on failure alike, the button is re-enabled
                // even when the upload or the post throws.
                sending = false; binding.send.alpha = 1f
            }
        }
    }

    private fun confirmDelete(c: PostsRepository.Comment) {
        // Deleting needs the loaded profile; without it the dialog is never shown.
        val m = me ?: return
        AlertDialog.Builder(this)
            .setMessage("Delete this comment permanently?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch {
                    try {
                        PostsRepository.deleteComment(this@CommentsActivity, m, c.id)
                        reload(); Ui.toast(this@CommentsActivity, "Comment deleted")
                    } catch (e: Exception) { fail(e, "Failed to delete comment") }
                }
            }
            .show()
    }

    private fun fail(e: Exception, fallback: String) {
        // Cancellation is rethrown so that a cancelled coroutine, such as one stopped when
        // lifecycleScope ends, is not reported as an error toast.
        if (e is CancellationException) throw e
        // When handleSessionExpired returns true, no toast is shown.
        if (Ui.handleSessionExpired(this, e)) return
        Ui.toast(this, e.message ?: fallback)
    }
}
