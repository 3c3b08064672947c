/*
 * Shows the signed-in user's saved posts through PostAdapter, loading them on create and again on
 * pull-to-refresh. The posts field holds the list, and every change replaces it and then calls
 * render, which submits it and toggles the empty box. Like, unsave and follow change local state
 * first and then call the repository in lifecycleScope. On failure they restore the earlier state,
 * and fail sends the error to session-expiry handling or a toast. New comment counts come back
 * from CommentsActivity through its activity result.
 */
package com.velrotra.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrotra.app.databinding.ActivitySavedBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Saved posts, opened from the profile's saved button. Cards work as in the feed; unsaving a
 * post drops it from this list.
 */
class SavedActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySavedBinding
    private lateinit var adapter: PostAdapter
    /**
     * Set by the first load and then reused; while it is null, like, unsave and follow return
     * without doing anything.
     */
    private var me: PostsRepository.Me? = null
    private var posts: List<PostsRepository.Post> = emptyList()
    // Creators followed from this screen (the saved list carries no follow state).
    private val following = HashSet<String>()
    /**
     * Prevents overlapping loads: a refresh pulled while one is running only stops the spinner.
     */
    private var loading = false

    // CommentsActivity reports the post's new comment count back.
    private val commentsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val data = r.data ?: return@registerForActivityResult
        val id = data.getStringExtra("postId") ?: return@registerForActivityResult
        // The count is -1 when the extra is missing, and then nothing is changed.
        val count = data.getIntExtra("count", -1)
        if (count >= 0) updatePost(id, SetCommentCount(count))
    }

    private val callbacks = object : PostAdapter.Callbacks {
        override fun onAuthor(userId: String) {
            // Passes along the author found among the loaded posts, or null when none of them is
            // by that user.
            ViewProfileActivity.open(this@SavedActivity, userId, posts.find { it.author.id == userId }?.author)
        }
        override fun onLike(post: PostsRepository.Post) = like(post)
        override fun onSave(post: PostsRepository.Post) = unsave(post)
        override fun onComments(post: PostsRepository.Post) {
            commentsLauncher.launch(Intent(this@SavedActivity, CommentsActivity::class.java)
                .putExtra("postId", post.id).putExtra("postOwnerId", post.userId)
                .putExtra("postAnonymous", post.anonymous).putExtra("postPreview", post.content)
                .putExtra("count", post.commentCount))
        }
        override fun onMenu(post: PostsRepository.Post) {
            AlertDialog.Builder(this@SavedActivity)
                .setItems(arrayOf("Remove from saved")) { _, _ -> unsave(post) }
                .show()
        }
        override fun onFollow(author: PostsRepository.Author) = follow(author)
        override fun onMedia(items: List<MediaItem>, index: Int) {
            startActivity(Intent(this@SavedActivity, MediaPreviewActivity::class.java)
                .putExtra("items", Media.toJson(items)).putExtra("index", index))
        }
        // Views are counted in the feed, not here.
        override fun onSeen(post: PostsRepository.Post) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySavedBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.backBtn.setOnClickListener { finish() }
        adapter = PostAdapter(
            meId = { me?.id ?: SessionStore.userId(this) ?: "" },
            following = { following },
            showViews = { false },
            cb = callbacks,
        )
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        binding.list.itemAnimator = null
        binding.emptyTitle.text = "No saved posts yet"
        // Hidden until a load finishes, so an empty list isn't announced while posts are still
        // loading.
        binding.emptyBox.visibility = View.GONE

        binding.refresh.setColorSchemeResources(R.color.accent)
        binding.refresh.setProgressBackgroundColorSchemeColor(0xFF1F1B2E.toInt())
        binding.refresh.setOnRefreshListener { load() }
        load()
    }

    private fun load() {
        if (loading) { binding.refresh.isRefreshing = false; return }
        loading = true
        binding.refresh.isRefreshing = true
        lifecycleScope.launch {
            try {
                // me is fetched only once; later refreshes reload just the saved posts.
                val m = me ?: PostsRepository.loadMe(this@SavedActivity).also { me = it }
                posts = OwnProfileRepository.loadSavedPosts(this@SavedActivity, m)
                // The flag is cleared before render; otherwise the empty box would stay hidden for
                // an empty result.
                loading = false
                render()
            } catch (e: Exception) {
                loading = false
                // On failure the previous posts are kept and rendered again.
                render()
                fail(e, "Couldn't load saved posts")
            } finally {
                loading = false
                binding.refresh.isRefreshing = false
            }
        }
    }

    private fun render() {
        adapter.submitList(posts)
        // Examples: an empty list after a load shows the box; during a load the box stays hidden.
        binding.emptyBox.visibility = if (posts.isEmpty() && !loading) View.VISIBLE else View.GONE
    }

    private fun updatePost(id: String, change: (PostsRepository.Post) -> PostsRepository.Post) {
        // Builds a new list in which only the post with a matching id is changed.
        posts = posts.map { if (it.id == id) change(it) else it }
        render()
    }

    /** A unique-violation error: SQLSTATE 23505 or a "duplicate" message. */
    private fun isDuplicate(e: Exception): Boolean {
        val msg = e.message.orEmpty()
        // Either an error message containing "duplicate" in any case, or one carrying 23505,
        // counts.
        return msg.contains("duplicate", ignoreCase = true) || "23505" in msg
    }

    // Optimistic: patch locally at once, persist, revert on failure.
    private fun like(p: PostsRepository.Post) {
        val m = me ?: return
        val next = !p.likedByMe
        updatePost(p.id, LikeUpdate(next))
        lifecycleScope.launch {
            try { PostsRepository.setLiked(this@SavedActivity, m, p, next) }
            catch (e: Exception) {
                // A duplicate means the row is already in that state — no revert, no toast.
                if (isDuplicate(e)) return@launch
                // LikeRevert receives the state that was attempted, so it can undo it.
                updatePost(p.id, LikeRevert(next))
                fail(e, if (next) "Failed to like. Try again." else "Failed to unlike. Try again.")
            }
        }
    }

    /** Unsaving drops the row at once; a failure puts it back where it was. */
    private fun unsave(p: PostsRepository.Post) {
        val m = me ?: return
        // The list as it was before the removal, used only to find where to put the post back.
        val before = posts
        posts = posts.filter { it.id != p.id }
        render()
        lifecycleScope.launch {
            try {
                PostsRepository.setSaved(this@SavedActivity, m, p, false)
                Ui.toast(this@SavedActivity, "Removed from saved")
            } catch (e: Exception) {
                // The post is not added again when it is already present, for example after a
                // reload during the call.
                if (posts.none { it.id == p.id }) {
                    val ahead = before.takeWhile { it.id != p.id }.map { it.id }.toSet()
                    // Example: before = [A, B, C, D] and C is unsaved. If posts is now [A, B, D],
                    // then ahead = {A, B}, indexOfLast gives 1 and C goes back in at 2. If none of
                    // the earlier posts remain, indexOfLast gives -1 and C goes first.
                    val at = posts.indexOfLast { it.id in ahead } + 1
                    posts = posts.toMutableList().apply { add(at, p) }
                }
                render()
                fail(e, "Failed to unsave. Try again.")
            }
        }
    }

    private fun follow(a: PostsRepository.Author) {
        val m = me ?: return
        val wasFollowing = following.contains(a.id)
        if (wasFollowing) following.remove(a.id) else following.add(a.id)
        // Every row is rebound because the same author can appear on several saved posts.
        adapter.notifyItemRangeChanged(0, adapter.itemCount)
        lifecycleScope.launch {
            try { PostsRepository.setFollowing(this@SavedActivity, m, a.id, !wasFollowing) }
            catch (e: Exception) {
                // Already followed on the server: keep showing it as followed.
                if (!wasFollowing && isDuplicate(e)) return@launch
                // Puts the set back to its earlier state and rebinds all rows.
                if (wasFollowing) following.add(a.id) else following.remove(a.id)
                adapter.notifyItemRangeChanged(0, adapter.itemCount)
                fail(e, "Couldn't update follow. Try again.")
            }
        }
    }

    private fun fail(e: Exception, fallback: String) {
        // Rethrowing keeps a cancelled coroutine cancelled instead of showing a toast for it.
        if (e is CancellationException) throw e
        // When Ui.handleSessionExpired returns true, no toast is shown.
        if (Ui.handleSessionExpired(this, e)) return
        Ui.toast(this, Net.message(e, fallback))
    }
}
