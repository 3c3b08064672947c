package com.velrotra.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrotra.app.databinding.FragmentVideosBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Videos tab: a vertical feed of videos played by ONE shared ExoPlayer that follows the item filling
 * most of the screen, so only a single instance ever decodes.
 *  - a progress ticker counts a "view" once ~2s have been watched and logs the p50 / p75 marks;
 *  - [Player.Listener] logs "complete" when a video first loops, "replay" on later loops, and "skip"
 *    when you move on within its first quarter.
 */
class VideosFragment : Fragment(), VideoAdapter.Callbacks {

    internal var binding: FragmentVideosBinding? = null
    private val handler = Handler(Looper.getMainLooper())

    // ---- feed ----
    /** The full feed from the server; the tab filters from this one fetch. */
    internal var all: List<VideosRepository.Video> = emptyList()
    private var shown: MutableList<VideosRepository.Video> = mutableListOf()
    private lateinit var adapter: VideoAdapter
    internal lateinit var layoutManager: LockableLayoutManager
    private var followingTab = false
    private var loaded = false

    // ---- playback ----
    private var player: ExoPlayer? = null
    private var activePos = -1
    private var userPaused = false
    private var muted = false
    private var viewCounted = false
    private var watched50 = false
    private var watched75 = false
    private var completedOnce = false

    private val hideStrip = Runnable { binding?.uploadStrip?.visibility = View.GONE }

    // ---- comments ----
    private var commentsPos = -1                      // position whose comment panel is open, or -1
    private var replyTo: VideosRepository.Comment? = null
    private val commentAdapter = VideoCommentAdapter(
        { startReply(it) },
        { confirmDeleteComment(it) }
    )

    private val pickRunnable = Runnable { pickActive() }
    private var skipCandidate = true

    // Ticks ~4x/second: drives the progress bar, the view count and the watch thresholds.
    private val ticker = object : Runnable {
        override fun run() {
            // With no player the ticker stops without reposting. Otherwise it keeps rescheduling
            // itself until deactivate or onDestroyView removes it.
            val p = player ?: return
            val v = shown.getOrNull(activePos)
            if (v != null && p.duration > 0) {
                val frac = p.currentPosition.toFloat() / p.duration
                // Progress is on a 0..1000 scale, the same scale as the upload bar (pct * 10). For
                // example, 3000 ms into a 12000 ms video gives 250.
                holderAt(activePos)?.b?.progress?.progress = (frac * 1000).toInt()

                // A genuine view = actually watched ~2s of it. Counted optimistically so the number in
                // the action stack ticks up while you watch.
                if (!viewCounted && p.isPlaying && p.currentPosition > 2_000) {
                    viewCounted = true
                    // The view count is bumped locally with no rollback, and viewCounted keeps it
                    // to once per activation.
                    v.views += 1
                    adapter.refreshActions(activePos)
                    quiet { countVideoView(this@VideosFragment, v) }
                }
                if (!watched50 && frac >= 0.5f) { watched50 = true; logWatch(v.id, "p50") }
                if (!watched75 && frac >= 0.75f) { watched75 = true; logWatch(v.id, "p75") }
            }
            handler.postDelayed(this, 250)
        }
    }

    // One player for everything; we flip which item it's rendering.
    private val playerListener = object : Player.Listener {
        override fun onRenderedFirstFrame() {
            // Hide this item's thumbnail only once a frame of the NEW item is actually on screen, so the
            // swipe never flashes a blank or the previous video's last frame.
            holderAt(activePos)?.b?.thumb?.visibility = View.GONE
        }
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // REPEAT_MODE_ONE loops us back to the start: the first loop is a "complete", later ones a "replay".
            if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) return
            val v = shown.getOrNull(activePos) ?: return
            // Once a video has looped it can no longer be logged as a skip.
            skipCandidate = false
            logWatch(v.id, if (completedOnce) "replay" else "complete")
            completedOnce = true
        }
        override fun onPlayerError(error: PlaybackException) {
            if (Net.isOnline(requireContext())) Ui.toast(requireActivity(), "Couldn't play this video")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentVideosBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        Net.install(requireActivity())

        adapter = VideoAdapter(this)
        layoutManager = LockableLayoutManager(requireContext())
        b.list.layoutManager = layoutManager
        b.list.adapter = adapter
        b.list.itemAnimator = null            // a feed row changing (like count, mute icon) shouldn't animate
        b.list.setItemViewCacheSize(3)        // keep neighbours + active attached so swaps are instant
        b.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) pickActive()
            }
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Debounced active-pick while we slide so the player can get going before the swipe lands.
                handler.removeCallbacks(pickRunnable)
                // Each scroll event restarts the 140 ms wait, so a pick runs only after the motion
                // slows. The idle state also picks immediately.
                handler.postDelayed(pickRunnable, 140)
            }
        })

        // Loops the current video; ExoPlayer manages audio focus itself (handleAudioFocus = true).
        player = ExoPlayer.Builder(requireContext()).build().apply {
            // Looping is what makes onMediaItemTransition fire with REPEAT, which drives the
            // complete and replay events.
            repeatMode = Player.REPEAT_MODE_ONE
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                /* handleAudioFocus = */ true
            )
            addListener(playerListener)
        }

        b.tabForYou.setOnClickListener { selectTab(false) }
        b.tabFollowing.setOnClickListener { selectTab(true) }
        // Upload opens its own screen; its progress shows in the strip at the top of this feed.
        b.btnUpload.setOnClickListener {
            startActivity(Intent(requireContext(), UploadVideoActivity::class.java))
        }
        // Follow the background upload while the view is started.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                VideoUploadManager.state.collect { renderUpload(it) }
            }
        }
        b.commentList.layoutManager = LinearLayoutManager(requireContext())
        b.commentList.adapter = commentAdapter
        b.commentsClose.setOnClickListener { closeComments() }
        b.commentSend.setOnClickListener { sendComment() }
        b.replyCancel.setOnClickListener { cancelReply() }

        // Keep the comment panel on top of the keyboard: move it up by however much the IME overlaps
        // the space left below this view, re-read on each inset change.
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { v, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val location = IntArray(2)
            v.getLocationOnScreen(location)
            val below = (v.rootView.height - (location[1] + v.height)).coerceAtLeast(0)
            // Worked example: an IME inset of 900 with 100 px of screen below this view lifts the
            // panel by 800. When the keyboard is no taller than that gap, the offset clamps to 0.
            binding?.commentsPanel?.translationY = (-(ime - below).coerceAtLeast(0)).toFloat()
            insets
        }

        // Back closes the comment panel before it leaves the tab.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (commentsPos >= 0) closeComments() else {
                    // The callback is disabled for one dispatch so that the next callback, or the
                    // default back action, handles it. It is then re-enabled so the panel check
                    // applies again next time.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        loadFeed()
    }

    private fun holderAt(pos: Int): VideoAdapter.VH? =
        binding?.list?.findViewHolderForAdapterPosition(pos) as? VideoAdapter.VH

    /** Render a phase of the background upload as the strip at the top of the feed. */
    internal fun renderUpload(st: VideoUploadManager.State) {
        val b = binding ?: return
        // A new state always cancels a pending hide first, so a late hide cannot blank a strip
        // that has just been updated.
        handler.removeCallbacks(hideStrip)
        when (st) {
            is VideoUploadManager.State.Idle -> b.uploadStrip.visibility = View.GONE
            is VideoUploadManager.State.Uploading -> {
                showStrip(st.thumb)
                b.uploadTitle.text = "Uploading your video..."
                b.uploadSub.text = "${st.pct}%  \u00b7  you can keep browsing"
                b.uploadBar.progress = st.pct * 10
                b.uploadAction.text = "Cancel"
                b.uploadAction.setOnClickListener { VideoUploadManager.cancel(requireContext()) }
            }
            is VideoUploadManager.State.Done -> {
                // repeatOnLifecycle re-delivers the last state every time the fragment restarts (back from
                // the upload screen, return from the background...). Refreshing here every time would make
                // the toast, the tab jump and the copy reset fire long after the upload finished - so only
                // react once per job.
                if (st.seq <= handledUploadSeq) {
                    b.uploadStrip.visibility = View.GONE
                    return
                }
                handledUploadSeq = st.seq
                showStrip(st.thumb)
                b.uploadTitle.text = "Your video is live"
                b.uploadSub.text = "It's at the top of the feed"
                b.uploadBar.progress = 1000
                b.uploadAction.text = "Dismiss"
                b.uploadAction.setOnClickListener { VideoUploadManager.dismiss() }
                Ui.toast(requireActivity(), "Your video is live")
                // Jump to the top of the feed so the new video is what's actually on screen. Resetting
                // the tab matters too: if "Following" was selected the new upload would never appear.
                followingTab = false
                // This mirrors selectTab(false) without calling applyFilter, because loadFeed
                // refilters once the fetch returns.
                closeComments()
                b.tabForYou.setTextColor(Color.parseColor("#FFFFFF"))
                b.tabFollowing.setTextColor(Color.parseColor("#9C97B0"))
                loadFeed()
                // This scroll runs before the fetch returns. applyFilter then submits the new list
                // and picks from wherever the list sits.
                b.list.scrollToPosition(0)
                handler.postDelayed({ VideoUploadManager.dismiss() }, 4_000)
            }
            is VideoUploadManager.State.Failed -> {
                if (st.seq <= handledUploadSeq) {
                    b.uploadStrip.visibility = View.GONE
                    return
                }
                showStrip(st.thumb)
                b.uploadTitle.text = "Upload failed"
                b.uploadSub.text = st.message
                b.uploadBar.progress = 0
                b.uploadAction.text = "Retry"
                b.uploadAction.setOnClickListener { VideoUploadManager.retry(requireContext()) }
            }
        }
    }

    /** Which completed job we've already reacted to. */
    private var handledUploadSeq = 0

    /** Show the upload strip with [thumb], or with no image when there is none. */
    private fun showStrip(thumb: Bitmap?) {
        val b = binding ?: return
        b.uploadStrip.visibility = View.VISIBLE
        if (thumb != null) b.uploadThumb.setImageBitmap(thumb) else b.uploadThumb.setImageDrawable(null)
    }

    // ---- feed loading ----

    private fun loadFeed() {
        val b = binding ?: return
        // The loading text is shown only before the first successful load, so a refresh does not
        // blank out a feed that is already showing.
        if (!loaded) { b.empty.text = "Loading videos..."; b.empty.visibility = View.VISIBLE }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // VideoViewerActivity hosts this tab for one video, maybe with its comments open.
                all = VideosRepository.loadFeed(requireContext(), onlyId = arguments?.getString("single_id"))
                loaded = true
                applyFilter()
                if (arguments?.getBoolean("open_comments") == true && shown.isNotEmpty()) {
                    arguments?.remove("open_comments")
                    binding?.list?.post { openComments(0) }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a destroyed view ends the load instead of
                // showing it as an error.
                if (e is CancellationException) throw e
                val act = activity
                if (act != null && Ui.handleSessionExpired(act, e)) return@launch
                // A failed refresh leaves the feed already on screen untouched. The error text
                // only appears when nothing has ever loaded.
                if (all.isEmpty()) {
                    binding?.empty?.text = Net.message(e, "Couldn't load videos")
                    binding?.empty?.visibility = View.VISIBLE
                }
            }
        }
    }

    /** Re-shape [all] for the current tab and reset the player. No network - a tab switch is free. */
    internal fun applyFilter() {
        val b = binding ?: return
        // This must run while [shown] still holds the old list, because deactivate looks up the
        // leaving video by activePos to log a skip and clear its row.
        deactivate()                                   // the old active item is about to disappear
        // This is a fresh mutable copy, so later edits to [shown] do not touch [all].
        shown = (if (followingTab) all.filter { it.following || it.mine } else all).toMutableList()
        adapter.submit(shown)
        b.empty.text = if (followingTab) "Videos from people you follow will show up here."
                       else "No videos yet. Be the first to upload!"
        b.empty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        // Nothing is settled yet - pick from wherever the list sits after its first layout pass.
        b.list.post { pickActive() }
    }

    private fun selectTab(following: Boolean) {
        val b = binding ?: return
        // Tapping the current tab refetches but keeps the scroll position.
        if (following == followingTab) {
            // Tapping the tab you're already on refreshes it.
            closeComments()
            loadFeed(); return
        }
        followingTab = following
        b.tabForYou.setTextColor(Color.parseColor(if (following) "#9C97B0" else "#FFFFFF"))
        b.tabFollowing.setTextColor(Color.parseColor(if (following) "#FFFFFF" else "#9C97B0"))
        closeComments()
        applyFilter()
        // The tab switch scrolls to the top. The posted pick in applyFilter then settles on the
        // first item.
        b.list.scrollToPosition(0)
    }

    // ---- playback engine ----

    /** Settle on whichever item fills the most of the screen, and play that one - only that one. */
    internal fun pickActive() {
        val b = binding ?: return
        // When the tab is hidden or not resumed, nothing is picked. The player stays paused until
        // resumePlayback asks again.
        if (!isAdded || isHidden || !isResumed) return          // another tab owns the player right now
        if (shown.isEmpty()) return

        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        // findFirstVisibleItemPosition is -1 before the first layout, and also for an empty list.
        if (first < 0) return

        var best = -1
        var bestFrac = 0f
        var activeFrac = 0f
        for (pos in first..last) {
            val h = holderAt(pos) ?: continue
            // Measure the player SURFACE, not the full-height row: otherwise the feed column's gap
            // below each video would keep the video on screen after the next one has taken over.
            val box = h.b!!.playerWrap
            val top = (h.itemView.top + box.top).coerceAtLeast(0)
            val bottom = (h.itemView.top + box.bottom).coerceAtMost(b.list.height)
            // Worked example: a 800 px surface whose top sits 200 px above the list is clamped to
            // the 0..600 slice, giving 600 / 800 = 0.75. The divisor is floored at 1, so a surface
            // not yet measured gives 0 rather than dividing by zero.
            val frac = (bottom - top).coerceAtLeast(0).toFloat() / box.height.coerceAtLeast(1)
            if (pos == activePos) activeFrac = frac
            if (frac > bestFrac) { bestFrac = frac; best = pos }
        }

        // While the comment panel is up the active video is resized by design - never swap under it.
        if (commentsPos >= 0) return
        // While the active video is still at least half visible, only switch once the new one clearly
        // dominates, so a fling doesn't flicker between adjacent videos. If nothing is at least half
        // visible, stop the active one only once it has mostly left the screen.
        if (best < 0 || bestFrac < 0.5f) { if (activePos >= 0 && activeFrac < 0.35f) deactivate(); return }
        // Worked example: an active item at 0.55 keeps playing against a neighbour at 0.75,
        // because the neighbour needs at least 0.80 to take over.
        if (best == activePos || (activePos >= 0 && activeFrac >= 0.5f && bestFrac < activeFrac + 0.25f)) return

        activate(best)
    }

    private fun activate(pos: Int) {
        val v = shown.getOrNull(pos) ?: return
        val p = player ?: return
        // The leaving video is torn down, and its skip logged, before the per-video flags below
        // are reset for the new one. Reversing the order would judge the old video with the new
        // video's flags.
        deactivate()                                            // one player: tear down before bringing up
        activePos = pos
        userPaused = false
        viewCounted = false; watched50 = false; watched75 = false; completedOnce = false
        skipCandidate = true

        // When the row is not bound yet, the player is still prepared, but no view is attached
        // here.
        holderAt(pos)?.let { attach(it) }
        p.volume = if (muted) 0f else 1f
        p.setMediaItem(MediaItem.fromUri(v.url))
        p.prepare()
        p.playWhenReady = true
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    /** Pin the shared player onto [h]'s PlayerView and paint the thumbnail up until the first frame lands. */
    private fun attach(h: VideoAdapter.VH) {
        val b = h.b!!
        b.playerView.player = player
        b.thumb.visibility = View.VISIBLE          // hidden again in onRenderedFirstFrame
        b.playIcon.visibility = View.GONE
        b.mute.setImageResource(if (muted) R.drawable.ic_v_volume_off else R.drawable.ic_v_volume_on)
    }

    internal fun deactivate() {
        handler.removeCallbacks(ticker)
        val pos = activePos
        // With nothing active there is nothing to log or detach. Only the ticker is cleared.
        if (pos < 0) return
        val v = shown.getOrNull(pos)
        val p = player

        // Leaving a video within its first quarter counts as a skip, unless it has already looped.
        if (v != null && p != null && skipCandidate && p.duration > 0 &&
            p.currentPosition < p.duration * 0.25) {
            logWatch(v.id, "skip")
        }

        // Detach the player from the view it's leaving. The ViewHolder may have already been recycled
        // (fast fling) - then there's nothing on screen to clear.
        holderAt(pos)?.let { b ->
            b.b!!.playerView.player = null
            b.b!!.thumb.visibility = View.VISIBLE
            b.b!!.progress.progress = 0
            b.b!!.playIcon.visibility = View.GONE
        }
        // stop and clearMediaItems leave the shared player empty, ready for the next setMediaItem.
        p?.playWhenReady = false
        p?.stop()
        p?.clearMediaItems()
        activePos = -1
    }

    private fun pausePlayback() { player?.playWhenReady = false }

    private fun resumePlayback() {
        val b = binding ?: return
        // The player only restarts when the user has not paused it themselves.
        if (activePos >= 0 && !userPaused) player?.playWhenReady = true
        else b.list.post { pickActive() }
    }

    private fun logWatch(videoId: String, event: String) =
        quiet { VideosRepository.logWatch(requireContext(), videoId, event) }

    // Best-effort background calls: their failures are ignored.
    private fun quiet(block: suspend () -> Unit) {
        // viewLifecycleOwner throws when there is no view, so calls made after onDestroyView are
        // dropped here instead.
        if (binding == null) return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                block()
            } catch (e: Exception) {
                // Cancellation is rethrown so that tearing down the view still cancels the
                // coroutine. Every other failure is swallowed.
                if (e is CancellationException) throw e
            }
        }
    }

    // ---- card interaction (Callbacks) ----

    override fun onTap(pos: Int) {
        val p = player ?: return
        if (pos != activePos) { activate(pos); return }
        // This reads the value from before the toggle. True means the video was playing and is now
        // being paused by the user.
        userPaused = p.playWhenReady
        p.playWhenReady = !p.playWhenReady
        val icon = holderAt(pos)?.b?.playIcon ?: return
        icon.animate().cancel()
        // Pausing fades the icon in, and resuming fades it out. The animation is cancelled first
        // so that quick double toggles don't leave it half visible.
        if (userPaused) { icon.alpha = 0f; icon.visibility = View.VISIBLE; icon.animate().alpha(1f).setDuration(120).start() }
        else icon.animate().alpha(0f).setDuration(150).withEndAction { icon.visibility = View.GONE }.start()
    }

    override fun onDoubleTap(pos: Int) {
        val v = shown.getOrNull(pos) ?: return
        holderAt(pos)?.b?.heartBurst?.let { burst ->
            burst.animate().cancel()
            burst.visibility = View.VISIBLE; burst.alpha = 1f; burst.scaleX = 0.4f; burst.scaleY = 0.4f
            burst.animate().scaleX(1.15f).scaleY(1.15f).setDuration(220)
                .withEndAction { burst.animate().alpha(0f).setDuration(260)
                    .withEndAction { burst.visibility = View.GONE }.start() }.start()
        }
        // Double-tap only ever LIKES, never unlikes.
        if (!v.liked) onLike(pos)
    }

    override fun onLike(pos: Int) {
        val v = shown.getOrNull(pos) ?: return
        val to = !v.liked
        v.liked = to
        v.likes = (v.likes + if (to) 1 else -1).coerceAtLeast(0)
        adapter.refreshActions(pos)
        viewLifecycleOwner.lifecycleScope.launch {
            try { VideosRepository.setLike(requireContext(), v, to) }
            catch (e: Exception) {
                if (e is CancellationException) throw e
                // Roll the optimistic count back and say so.
                v.liked = !to
                v.likes = (v.likes + if (to) -1 else 1).coerceAtLeast(0)
                adapter.refreshActions(pos)
                Ui.toast(requireActivity(), Net.message(e, "Couldn't update your like"))
            }
        }
    }

    override fun onSave(pos: Int) {
        val v = shown.getOrNull(pos) ?: return
        val to = !v.saved
        v.saved = to
        v.saves = (v.saves + if (to) 1 else -1).coerceAtLeast(0)
        adapter.refreshActions(pos)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                VideosRepository.setSaved(requireContext(), v, to)
                Ui.toast(requireActivity(), if (to) "Saved" else "Removed from saved")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // The rollback restores both the flag and the count applied optimistically above.
                v.saved = !to
                v.saves = (v.saves + if (to) -1 else 1).coerceAtLeast(0)
                adapter.refreshActions(pos)
                Ui.toast(requireActivity(), Net.message(e, "Couldn't save"))
            }
        }
    }

    override fun onFollow(pos: Int) {
        val v = shown.getOrNull(pos) ?: return
        val to = !v.following
        // Follow is per-creator, not per-video: flip every video of theirs, not just the one you tapped.
        for (other in all.filter { it.userId == v.userId }) other.following = to
        shown.forEachIndexed { i, s -> if (s.userId == v.userId) adapter.refreshActions(i) }
        viewLifecycleOwner.lifecycleScope.launch {
            try { VideosRepository.setFollow(requireContext(), v.userId, to) }
            catch (e: Exception) {
                if (e is CancellationException) throw e
                // The rollback flips the same set back and repaints the same rows.
                for (other in all.filter { it.userId == v.userId }) other.following = !to
                shown.forEachIndexed { i, s -> if (s.userId == v.userId) adapter.refreshActions(i) }
                Ui.toast(requireActivity(), Net.message(e, "Couldn't update follow"))
            }
        }
    }

    override fun onMute() {
        muted = !muted
        adapter.muted = muted
        player?.volume = if (muted) 0f else 1f
        holderAt(activePos)?.b?.mute?.setImageResource(if (muted) R.drawable.ic_v_volume_off else R.drawable.ic_v_volume_on)
    }

    override fun onProfile(pos: Int) {
        val v = shown.getOrNull(pos) ?: return
        com.velrotra.app.ViewProfileActivity.open(requireActivity(), v.userId)
    }

    override fun onShare(pos: Int) {
        val v = shown.getOrNull(pos) ?: return
        // Share the caption and the video link through the system chooser.
        val body = buildString {
            if (v.text.isNotBlank()) append(v.text).append('\n')
            append(v.url)
        }
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body),
            "Share video"
        ))
        // The share is counted as soon as the chooser opens. Whether it actually went through is
        // not known here.
        v.shares += 1
        adapter.refreshActions(pos)
        quiet { VideosRepository.registerShare(requireContext(), v.id) }
    }

    override fun onMore(pos: Int) {
        val v = shown.getOrNull(pos) ?: return
        val sheet = BottomSheetDialog(requireContext())
        val box = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#1F1B2E"))
            setPadding(0, dp(12), 0, dp(12))
        }
        fun row(label: String, icon: Int, danger: Boolean = false, action: () -> Unit) {
            box.addView(TextView(requireContext()).apply {
                text = label
                textSize = 16f
                setTextColor(Color.parseColor(if (danger) "#FF6B6B" else "#FFFFFF"))
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(22), 0, dp(22), 0)
                compoundDrawablePadding = dp(18)
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
                compoundDrawableTintList = ColorStateList.valueOf(
                    Color.parseColor(if (danger) "#FF6B6B" else "#B388FF"))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54))
                setOnClickListener { sheet.dismiss(); action() }
            })
        }
        row(if (v.saved) "Remove from saved" else "Save video",
            if (v.saved) R.drawable.ic_v_bookmark_filled else R.drawable.ic_v_bookmark) { onSave(pos) }
        row("Share", R.drawable.ic_v_share) { onShare(pos) }
        row(if (v.mine) "View my profile" else "View profile", R.drawable.mi_person) { onProfile(pos) }
        if (v.mine) {
            row("Delete video", R.drawable.mi_delete, danger = true) { confirmDeleteVideo(pos) }
        } else {
            row("Report video", R.drawable.mi_flag, danger = true) { confirmReport(v) }
        }
        sheet.setContentView(box)
        sheet.show()
    }

    private fun confirmReport(v: VideosRepository.Video) {
        AlertDialog.Builder(requireContext())
            .setMessage("Report this video for violating community guidelines?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Report") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch { reportVideo(v) }
            }.show()
    }

    private fun confirmDeleteVideo(pos: Int) {
        val v = shown.getOrNull(pos) ?: return
        AlertDialog.Builder(requireContext())
            .setMessage("Delete this video? This can't be undone.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch { deleteVideoAndRefresh(v) }
            }.show()
    }

    // ---- comments ----

    override fun onComments(pos: Int) = openComments(pos)

    private fun openComments(pos: Int) {
        val b = binding ?: return
        val v = shown.getOrNull(pos) ?: return
        // A second open while a panel is up is ignored. The panel must close first.
        if (commentsPos >= 0) return
        // The comments belong to the video that's playing.
        if (activePos != pos) activate(pos)

        commentsPos = pos
        // Keep the feed still while the panel is open.
        layoutManager.locked = true
        // Worked example: a 2000 px root gives an 1120 px panel, which starts fully below the
        // screen via translationY.
        val panelHeight = (b.root.height * 0.56f).toInt()
        b.commentsPanel.layoutParams = b.commentsPanel.layoutParams.apply { height = panelHeight }
        b.commentsPanel.translationY = panelHeight.toFloat()
        b.commentsPanel.visibility = View.VISIBLE
        b.commentsTitle.text = "Comments"
        b.commentsEmpty.text = "Loading..."
        b.commentsEmpty.visibility = View.VISIBLE
        commentAdapter.submit(emptyList())
        // Any reply left over from an earlier panel is cleared.
        cancelReply()

        // Slide the panel up while growing the feed column's bottom margin by the same amount.
        ValueAnimator.ofInt(0, panelHeight).apply {
            duration = 260
            addUpdateListener {
                val lp = binding?.feedColumn?.layoutParams as? FrameLayout.LayoutParams
                    ?: return@addUpdateListener
                // The margin and the translation move together, so the feed column always ends
                // exactly at the panel's top edge.
                lp.bottomMargin = it.animatedValue as Int
                binding?.feedColumn?.layoutParams = lp
                binding?.commentsPanel?.translationY = (panelHeight - (it.animatedValue as Int)).toFloat()
            }
            // Once the panel is up, shrink the video to the space above it.
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    fitVideoAboveComments(pos)
                }
            })
        }.start()

        loadComments(v)
    }

    /** Pin the video's top edge and shrink it to the strip above the comment panel. */
    private fun fitVideoAboveComments(pos: Int) {
        val b = binding ?: return
        // This is posted so that the list height already reflects the enlarged bottom margin
        // before it is read as the target.
        b.list.post {
            val h = holderAt(pos) ?: return@post
            val box = h.b?.playerWrap ?: return@post
            // This scrolls so the player surface's top sits at the list's top edge, leaving the
            // whole slice for the video.
            layoutManager.scrollToPositionWithOffset(pos, -box.top)
            val target = b.list.height                    // = the slice left above the comments panel
            adapter.shrunkPos = pos
            adapter.shrunkHeight = target
            animateBoxHeight(box, box.height, target)
        }
    }

    /** Animate [box]'s height from [from] to [to], then run [end]. */
    private fun animateBoxHeight(box: View, from: Int, to: Int, end: (() -> Unit)? = null) {
        ValueAnimator.ofInt(from, to).apply {
            duration = 220
            addUpdateListener {
                box.layoutParams = box.layoutParams.apply { height = it.animatedValue as Int }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) { end?.invoke() }
            })
        }.start()
    }

    private fun closeComments() {
        val b = binding ?: return
        val pos = commentsPos
        if (pos < 0) return
        hideKeyboard()
        // This is cleared before the animations so pickActive may swap again. Scrolling stays
        // locked until the panel has fully slid away.
        commentsPos = -1
        val offset = b.commentsPanel.height
        val box = holderAt(pos)?.b?.playerWrap
        // The restored box is as tall as the screen is wide.
        val fullHeight = resources.displayMetrics.widthPixels
        adapter.shrunkPos = -1
        // Slides the panel back down and gives the feed its space back.
        val finish = {
            ValueAnimator.ofInt(offset, 0).apply {
                duration = 260
                addUpdateListener {
                    val margin = it.animatedValue as Int
                    (binding?.feedColumn?.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                        lp.bottomMargin = margin
                        binding?.feedColumn?.layoutParams = lp
                    }
                    binding?.commentsPanel?.translationY = (offset - margin).toFloat()
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        binding?.commentsPanel?.visibility = View.GONE
                        layoutManager.locked = false
                    }
                })
                start()
            }
        }
        // Grow the video back first, then slide the panel away.
        if (box != null) {
            // The box is only animated back if its row is still bound. Otherwise the panel slides
            // away at once.
            animateBoxHeight(box, box.height, fullHeight) { finish() }
        } else finish()
    }

    internal fun loadComments(v: VideosRepository.Video) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val comments = VideosRepository.loadComments(requireContext(), v.id)
                // The reader may have switched videos, or closed, while this was in flight - don't paint
                // someone else's comments onto the panel that's now open.
                if (commentsPos < 0 || shown.getOrNull(commentsPos)?.id != v.id) return@launch
                commentAdapter.submit(comments)
                val b = binding ?: return@launch
                val n = comments.size
                b.commentsTitle.text = if (n == 0) "Comments" else "Comments ($n)"
                b.commentsEmpty.text = "No comments yet. Be the first!"
                b.commentsEmpty.visibility = if (comments.isEmpty()) View.VISIBLE else View.GONE
                // Keep the count on the action stack in step with the loaded list.
                if (v.comments != n) {
                    v.comments = n
                    // The row is looked up by identity rather than commentsPos, because the list
                    // may have been refiltered in the meantime.
                    val at = shown.indexOf(v)
                    if (at >= 0) adapter.refreshActions(at)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                binding?.commentsEmpty?.text = Net.message(e, "Couldn't load comments")
                binding?.commentsEmpty?.visibility = View.VISIBLE
            }
        }
    }

    private fun startReply(c: VideosRepository.Comment) {
        val b = binding ?: return
        replyTo = c
        b.replyBar.visibility = View.VISIBLE
        b.replyLabel.text = "Replying to ${c.name}"
        b.commentInput.requestFocus()
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(b.commentInput, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun cancelReply() {
        replyTo = null
        binding?.replyBar?.visibility = View.GONE
    }

    private fun sendComment() {
        val b = binding ?: return
        val v = shown.getOrNull(commentsPos) ?: return
        val text = b.commentInput.text.toString().trim()
        if (text.isEmpty()) return
        // The reply target is captured now, so cancelling the reply during the request does not
        // change where the comment goes.
        val parent = replyTo
        // The send button stays disabled until the request ends either way, which blocks a double
        // post from repeated taps.
        b.commentSend.isEnabled = false
        b.commentSend.alpha = 0.5f
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                VideosRepository.postComment(requireContext(), v, text, parent)
                binding?.commentInput?.setText("")
                cancelReply()
                // Input and reply state are cleared only on success, so a failed post keeps the
                // typed text.
                loadComments(v)                  // reload rather than splice - ordering lives on the server
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Ui.toast(requireActivity(), Net.message(e, "Couldn't post your comment"))
            } finally {
                binding?.commentSend?.isEnabled = true
                binding?.commentSend?.alpha = 1f
            }
        }
    }

    private fun confirmDeleteComment(c: VideosRepository.Comment) {
        val v = shown.getOrNull(commentsPos) ?: return
        AlertDialog.Builder(requireContext())
            .setMessage("Delete your comment?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        VideosRepository.deleteComment(requireContext(), c)
                        loadComments(v)
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        Ui.toast(requireActivity(), Net.message(e, "Couldn't delete your comment"))
                    }
                }
            }.show()
    }

    private fun hideKeyboard() {
        val b = binding ?: return
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(b.commentInput.windowToken, 0)
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ---- lifecycle ----

    // Pause the video whenever the screen pauses or the tab is hidden.
    override fun onPause() { super.onPause(); pausePlayback() }
    override fun onResume() { super.onResume(); if (!isHidden) resumePlayback() }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) pausePlayback() else resumePlayback()
    }

    override fun onDestroyView() {
        // This drops the ticker, the pending active-pick and any delayed dismiss, so none of them
        // run against a released player or a null binding.
        handler.removeCallbacksAndMessages(null)
        // The player is released before the binding is dropped, while nothing else still
        // references the views.
        player?.release()
        player = null
        binding = null
        super.onDestroyView()
    }

    /** A [LinearLayoutManager] whose vertical scrolling can be turned off while the comment panel is open. */
    class LockableLayoutManager(ctx: Context) : LinearLayoutManager(ctx) {
        var locked = false
        /**
         * Only user drags are blocked. Programmatic jumps such as scrollToPositionWithOffset still
         * apply while locked.
         */
        override fun canScrollVertically(): Boolean = !locked && super.canScrollVertically()
    }
}
