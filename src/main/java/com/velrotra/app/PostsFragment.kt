/*
 * Shows the Posts tab: a filtered, searchable feed of posts backed by the shared PostsCache, with
 * like, save, follow, comment, repost, report and delete actions. A feed load goes through load(),
 * which fetches the profile and feed, can pin chosen post IDs to the top, writes the cache and
 * then renders. render() filters `all` through filtered() and hands the result to the adapter.
 * checkNew() is called by realtime pushes, a 90-second poll and tab returns, and it fills
 * pendingIds for the NEW-posts pill. Most async work runs in the view lifecycle scope, and every
 * path that resumes after suspending checks `_binding` first.
 */
package com.velrotra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrotra.app.databinding.FragmentPostsBinding
import com.velrotra.app.databinding.SheetPostActionsBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Posts bottom tab: the filtered feed, post interactions and live
 *  new-post detection. */
class PostsFragment : Fragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView; code that resumes after
     * a suspension checks this field rather than `binding`, because `binding` throws once it is
     * null.
     */
    private var _binding: FragmentPostsBinding? = null
    private val binding get() = _binding!!

    private lateinit var adapter: PostAdapter
    /**
     * Null until the first loadMe call returns; like, save, follow and delete return at once while
     * it is null, so taps before then do nothing.
     */
    private var me: PostsRepository.Me? = null
    /**
     * Replaced wholesale by load() and adoptCache(), and patched one post at a time by
     * updatePost(); checkNew() takes its newest timestamp and known IDs from here.
     */
    internal var all: List<PostsRepository.Post> = emptyList()   // unfiltered feed
    /**
     * Author IDs the user follows; the adapter reads this live set through a lambda, so changing
     * it only needs a rebind, not a new list.
     */
    private val following = HashSet<String>()
    /**
     * One of the keys in filterDefs; filtered() switches on it, and the adapter shows view counts
     * only when it is "mine".
     */
    private var filter = "all"
    private var loading = false     // guard: never let two loads race & clobber each other
    /**
     * Null means the friend list has not been fetched yet; setFilter fetches it the first time
     * "friends" is picked, and a failed fetch stores an empty set.
     */
    private var friendIds: Set<String>? = null

    // Posts already counted as seen this session, so each is counted
    // at most once per session.
    private val viewedThisSession = HashSet<String>()
    // Realtime subscription for new posts; closed with the view.
    private var realtimeSub: SupabaseRealtime.Subscription? = null
    // IDs of posts newer than the newest post we've shown — drives the pill.
    private var pendingIds: List<String> = emptyList()

    // Pending count at which the user dismissed the NEW-posts pill; it only
    // comes back once more posts are pending.
    private var dismissedUpTo = 0
    /**
     * Tracks the pill's intended state apart from its animated visibility, so show and hide calls
     * during a running fade are handled correctly.
     */
    private var pillShown = false
    private var pulse: android.animation.ObjectAnimator? = null

    /**
     * Fallback poll period in milliseconds: 90_000 is 90 seconds between checkNew calls while the
     * view is started.
     */
    companion object { private const val POLL_MS = 90_000L }

    /**
     * Each pair is a filter key and its chip label; buildFilters adds the chips in this order and
     * styles the one matching `filter`.
     */
    private val filterDefs = listOf(
        "all" to "All", "mine" to "My Posts", "school" to "My School",
        "friends" to "My Friends", "class" to "My Class", "field" to "My Field"
    )
    private val filterViews = HashMap<String, TextView>()

    /**
     * A successful create reloads without reshuffling and pins the returned post ID to the top;
     * setOfNotNull yields an empty set when no ID comes back, so the reload then just scrolls to
     * the top.
     */
    private val createLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r -> if (r.resultCode == Activity.RESULT_OK) load(true, false, scrollTop = true, pin = setOfNotNull(r.data?.getStringExtra("postId"))) }

    // CommentsActivity reports the post's new comment count back.
    private val commentsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val data = r.data ?: return@registerForActivityResult
        val id = data.getStringExtra("postId") ?: return@registerForActivityResult
        // The default of -1 marks a missing count, so the post is only patched when
        // CommentsActivity actually reported a number.
        val count = data.getIntExtra("count", -1)
        if (count >= 0) updatePost(id) { it.copy(commentCount = count) }
    }

    private val callbacks = object : PostAdapter.Callbacks {
        override fun onAuthor(userId: String) {
            // Any loaded post by that author supplies the author object for the profile screen;
            // when none matches, null is passed along with the ID.
            val a = all.find { it.author.id == userId }
            ViewProfileActivity.open(requireActivity(), userId, a?.author)
        }
        override fun onLike(post: PostsRepository.Post) = like(post)
        override fun onSave(post: PostsRepository.Post) = save(post)
        override fun onComments(post: PostsRepository.Post) {
            commentsLauncher.launch(Intent(requireContext(), CommentsActivity::class.java)
                .putExtra("postId", post.id).putExtra("postOwnerId", post.userId)
                .putExtra("postAnonymous", post.anonymous).putExtra("postPreview", post.content)
                .putExtra("count", post.commentCount))
        }
        override fun onMenu(post: PostsRepository.Post) = showMenu(post)
        override fun onFollow(author: PostsRepository.Author) = follow(author)
        override fun onMedia(items: List<MediaItem>, index: Int) {
            startActivity(Intent(requireContext(), MediaPreviewActivity::class.java)
                .putExtra("items", Media.toJson(items)).putExtra("index", index))
        }
        override fun onSeen(post: PostsRepository.Post) {
            // A post never counts as seen for its own author.
            if (post.userId == me?.id) return
            // HashSet.add returns false for an ID already present, so a post is recorded once even
            // though binding can call this many times; the ID is added before the request, so a
            // failed record is not retried this session.
            if (!viewedThisSession.add(post.id)) return
            viewLifecycleOwner.lifecycleScope.launch {
                // Errors other than cancellation are ignored here, so a failed view count never
                // shows an error to the user.
                try { recordSeenView(post) }
                catch (e: Exception) { if (e is CancellationException) throw e }
            }
        }
    }

    /**
     * Shorthand used by the toast and session-expiry helpers; it throws if the fragment is
     * detached.
     */
    internal val act: FragmentActivity get() = requireActivity()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPostsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Stops the skeleton pulse and clears pillShown, so a recreated view starts with the pill
        // logically hidden.
        pulse?.cancel(); pulse = null; pillShown = false
        // The realtime subscription is tied to this view, so it is closed here and opened again in
        // the next onViewCreated.
        realtimeSub?.close(); realtimeSub = null
        _binding = null; super.onDestroyView()
    }

    // Coming back to this tab re-checks for new posts.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) checkNew()
    }

    /** Pressing the Posts tab while it's already open. Scrolled down, it
     *  scrolls back to the top (a long list jumps to row 8 first); at the
     *  top it applies pending new posts, or else refreshes. */
    fun onTabReselected() {
        val b = _binding ?: return
        val lm = b.list.layoutManager as LinearLayoutManager
        // Returns -1 for an empty list, which falls through to the top-of-list branch.
        val first = lm.findFirstVisibleItemPosition()
        if (first > 0) {
            // Example: with row 40 first, the list jumps to row 8 and then smooth-scrolls, so the
            // animation covers at most 8 rows; with row 5 first, it only smooth-scrolls.
            if (first > 8) b.list.scrollToPosition(8)
            b.list.smoothScrollToPosition(0)
            return
        }
        if (pendingIds.isNotEmpty()) { applyNew(); return }
        // The spinner is set by hand because load() only clears it; a refresh started from code
        // does not set it.
        b.refresh.isRefreshing = true
        load(silent = true, freshShuffle = true, scrollTop = true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lambdas read current field values on every bind, so later changes to me, following
        // or filter appear without building a new adapter; meId falls back to the stored session
        // ID, then to an empty string.
        adapter = PostAdapter(
            meId = { me?.id ?: SessionStore.userId(requireContext()) ?: "" },
            following = { following },
            showViews = { filter == "mine" },
            cb = callbacks
        )
        binding.list.layoutManager = LinearLayoutManager(requireContext())
        binding.list.adapter = adapter
        // No change animation: it would redraw a whole card on every small update.
        binding.list.itemAnimator = null
        binding.list.setHasFixedSize(true)
        binding.list.setItemViewCacheSize(10)

        buildFilters()

        binding.refresh.setColorSchemeResources(R.color.accent)
        binding.refresh.setProgressBackgroundColorSchemeColor(0xFF1F1B2E.toInt())
        binding.refresh.setOnRefreshListener { load(silent = true, freshShuffle = true, scrollTop = true) }

        binding.createBtn.setOnClickListener {
            createLauncher.launch(Intent(requireContext(), CreatePostActivity::class.java))
        }
        binding.searchBtn.setOnClickListener { toggleSearch() }
        binding.searchInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit re-filters the whole `all` list on the spot; no request is made.
            override fun afterTextChanged(s: android.text.Editable?) { render() }
        })
        binding.searchInput.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                // Returning true consumes the search action after the keyboard is hidden; other
                // actions fall through to default handling.
                imm.hideSoftInputFromWindow(v.windowToken, 0); true
            } else false
        }

        // NEW-posts pill: tap to load them in, × to dismiss.
        binding.newPill.setOnClickListener { applyNew() }
        binding.newPillClose.setOnClickListener {
            // Records how many posts were pending at dismissal, so updatePill keeps the pill
            // hidden until that count is exceeded.
            dismissedUpTo = pendingIds.size; hidePill()
        }

        // Realtime push for brand-new posts, with the 90s poll underneath
        // as the safety net.
        viewLifecycleOwner.lifecycleScope.launch {
            // Without a token no realtime connection is made, and the poll below is the only
            // source of new-post checks.
            val token = try { SessionStore.freshAccessToken(requireContext()) } catch (e: Exception) { null } ?: return@launch
            // The token fetch suspends, so the view may have been destroyed in the meantime; the
            // subscription would then outlive it.
            if (_binding == null) return@launch
            SupabaseRealtime.connect(token)
            realtimeSub = SupabaseRealtime.onTable("posts") { checkNew() }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // The loop is cancelled when the view drops below STARTED and restarts with a fresh
            // 90-second wait when it starts again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    delay(POLL_MS)
                    checkNew()
                }
            }
        }

        val ctx = requireContext()
        // Read before the coroutine so the disk lookup on the IO thread needs no fragment context
        // beyond ctx.
        val myId = SessionStore.userId(ctx) ?: ""
        if (PostsCache.posts != null) {
            // Render the cached feed and only pull a background refresh
            // if it's stale.
            adoptCache()
            // A stale cache gets a background refresh limited to when the list is at the top; a
            // fresh cache only needs the profile, which filters and ownership checks depend on.
            if (stale()) load(true, false, false, onlyIfAtTop = true) else loadMeOnly()
        } else {
            // No memory cache: show the skeleton while the disk cache is read
            // off-main, and fetch the feed if there is none.
            showSkeleton(true)
            viewLifecycleOwner.lifecycleScope.launch {
                // Runs on the IO dispatcher and reports whether the disk read filled PostsCache.
                val warm = withContext(Dispatchers.IO) { restoreCached(ctx, myId) }
                if (_binding == null) return@launch
                if (warm) {
                    showSkeleton(false)
                    adoptCache()
                    if (stale()) load(true, false, false, onlyIfAtTop = true) else loadMeOnly()
                } else {
                    // Nothing cached anywhere, so this load is not silent and shows an error toast
                    // if it fails.
                    load(silent = false, freshShuffle = true, scrollTop = false)
                }
            }
        }
    }

    /**
     * True once the cache is more than 10 minutes old; example: loaded 11 minutes ago gives 660000
     * > 600000, so it is stale.
     */
    private fun stale(): Boolean =
        System.currentTimeMillis() - PostsCache.loadedAt > 10 * 60_000L

    /** Loads the profile alone when the cached feed needs no refresh. */
    private fun loadMeOnly() {
        viewLifecycleOwner.lifecycleScope.launch {
            // render() is called again because the school, class, field and mine filters depend on
            // `me`.
            try { me = PostsRepository.loadMe(requireContext()); render() }
            catch (e: Exception) { if (e is CancellationException) throw e }
        }
    }

    /** Adopt the shared feed cache — no fetch needed. */
    private fun adoptCache() {
        val posts = PostsCache.posts ?: return
        // The follow set is copied from the cache rather than shared, so local toggles in follow()
        // do not touch the cache until a server call succeeds.
        all = posts; following.clear(); following.addAll(PostsCache.following)
        showSkeleton(false); render()
    }

    private fun showSkeleton(on: Boolean) {
        val b = _binding ?: return
        b.loading.visibility = if (on) View.VISIBLE else View.GONE
        if (on) {
            // Only one animator is kept; repeated calls while on do not stack pulses.
            if (pulse == null) {
                // Fades the skeleton between full and 0.45 alpha every 800 ms, reversing forever
                // until cancelled.
                pulse = android.animation.ObjectAnimator.ofFloat(b.loading, "alpha", 1f, 0.45f).apply {
                    duration = 800
                    repeatMode = android.animation.ValueAnimator.REVERSE
                    repeatCount = android.animation.ValueAnimator.INFINITE
                    start()
                }
            }
        } else { pulse?.cancel(); pulse = null }
    }

    private fun atTop(): Boolean {
        // With no view there is nothing to disturb, so it counts as at the top; a -1 position on
        // an empty list also counts as top.
        val b = _binding ?: return true
        return (b.list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() <= 0
    }

    /** Asks for posts newer than the newest one shown, ignoring IDs already
     *  loaded, and fills the NEW-posts pill. */
    internal fun checkNew() {
        // Skipped during a load, because that load will replace `all` anyway, and on an empty
        // feed, which has no newest timestamp to compare with.
        if (_binding == null || loading || all.isEmpty()) return
        // The newest post is chosen by parsed timestamp, not by list order, since the feed may be
        // shuffled or pinned.
        val newest = all.maxByOrNull { Ui.parseIso(it.createdAt) }?.createdAt ?: return
        // Server results whose IDs are already shown are excluded, so pinned or reordered posts
        // are not counted as new.
        val loaded = all.mapTo(HashSet()) { it.id }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Loads the profile only if it is missing and keeps it for later calls.
                val me = me ?: PostsRepository.loadMe(requireContext()).also { me = it }
                pendingIds = PostsRepository.findNewer(requireContext(), me, newest, loaded)
                updatePill()
            } catch (e: Exception) { if (e is CancellationException) throw e }
        }
    }

    private fun updatePill() {
        val bigger = pendingIds.size
        // Example: after a dismissal at 3 pending posts, 3 stays hidden and 4 shows the pill;
        // load() resets dismissedUpTo to 0.
        if (bigger > 0 && bigger > dismissedUpTo) showPill(bigger) else hidePill()
    }

    private fun showPill(count: Int) {
        val b = _binding ?: return
        // The label is refreshed even when the pill is already visible, so a growing count updates
        // in place; counts of 50 or more read "50+".
        b.newPillText.text = if (count >= 50) "50+ new posts" else if (count == 1) "1 new post" else "$count new posts"
        if (pillShown) return
        pillShown = true
        b.newPill.visibility = View.VISIBLE; b.newPill.alpha = 0f
        b.newPill.translationY = (-24.dp()).toFloat()
        b.newPill.animate().alpha(1f).translationY(0f).setDuration(200).start()
    }

    private fun hidePill() {
        val b = _binding ?: return
        if (!pillShown) return
        pillShown = false
        b.newPill.animate().alpha(0f).translationY((-24.dp()).toFloat()).setDuration(160)
            .withEndAction { if (!pillShown) _binding?.newPill?.visibility = View.GONE }.start()
    }

    /** Apply pending posts into view: pinned to the very top, above the rest. */
    private fun applyNew() {
        // Snapshot of the pending IDs taken before load() clears pendingIds.
        val ids = pendingIds.toSet()
        _binding?.refresh?.isRefreshing = true
        // Keeps the current order apart from the pinned posts moving to the top.
        load(silent = true, freshShuffle = false, scrollTop = true, pin = ids)
    }

    /**
     * Converts density-independent pixels to whole pixels; the fractional part is truncated.
     */
    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    private fun buildFilters() {
        for ((key, label) in filterDefs) {
            val chip = TextView(requireContext()).apply {
                text = label; textSize = 13f
                setPadding(16.dp(), 8.dp(), 16.dp(), 8.dp()); isClickable = true
                setOnClickListener { setFilter(key) }
            }
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.marginEnd = 8.dp()
            // Chips go into the filters container in filterDefs order, and filterViews keeps them
            // so styleFilters can restyle them by key.
            binding.filters.addView(chip, lp)
            filterViews[key] = chip
        }
        styleFilters()
    }

    private fun styleFilters() {
        for ((key, chip) in filterViews) {
            val on = key == filter
            chip.setBackgroundResource(if (on) R.drawable.chip_bg_active else R.drawable.chip_bg)
            chip.setTextColor(ContextCompat.getColor(requireContext(), if (on) R.color.text_primary else R.color.text_secondary))
        }
    }

    private fun setFilter(f: String) {
        filter = f; styleFilters()
        if (f == "friends" && friendIds == null) {
            viewLifecycleOwner.lifecycleScope.launch {
                // A failure stores an empty set, so the friends filter then shows no posts instead
                // of retrying.
                friendIds = try { PostsRepository.loadFriendIds(requireContext()) } catch (e: Exception) { emptySet() }
                render()
            }
        }
        // This first render runs before the friend IDs arrive, so the friends filter shows empty
        // until the second render. Rows the diff keeps are rebound, as the views figure follows
        // the filter.
        render { adapter.notifyItemRangeChanged(0, adapter.itemCount) }; binding.list.scrollToPosition(0)
    }

    private fun toggleSearch() {
        val show = binding.searchInput.visibility != View.VISIBLE
        binding.searchInput.visibility = if (show) View.VISIBLE else View.GONE
        binding.title.visibility = if (show) View.GONE else View.VISIBLE
        if (show) {
            binding.searchInput.requestFocus()
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.showSoftInput(binding.searchInput, InputMethodManager.SHOW_IMPLICIT)
        } else {
            // Clearing the text fires the text watcher, which re-renders the feed without the
            // search.
            binding.searchInput.setText("")
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.hideSoftInputFromWindow(binding.searchInput.windowToken, 0)
        }
    }

    private fun filtered(): List<PostsRepository.Post> {
        val m = me
        // The query is trimmed and lowercased; an empty query skips the search step.
        val q = binding.searchInput.text?.toString()?.trim()?.lowercase() ?: ""
        var posts = all
        // Author name and school only match non-anonymous posts, so searching cannot reveal who
        // wrote an anonymous post; content always matches.
        if (q.isNotEmpty()) posts = posts.filter {
            (!it.anonymous && it.author.name.lowercase().contains(q)) ||
            (!it.anonymous && it.author.school.lowercase().contains(q)) ||
            it.content.lowercase().contains(q)
        }
        posts = when (filter) {
            "school" -> posts.filter { it.author.schoolId == m?.schoolId && m?.schoolId != null }
            "friends" -> { val s = friendIds ?: emptySet(); posts.filter { s.contains(it.userId) } }
            "mine" -> posts.filter { it.userId == m?.id }
            "class" -> posts.filter { !m?.cls.isNullOrBlank() && it.author.cls == m?.cls }
            "field" -> posts.filter { !m?.department.isNullOrBlank() && it.author.department == m?.department }
            else -> posts
        }
        return posts
    }

    /** [committed] runs once the list is on screen (the adapter diffs off the main thread). */
    internal fun render(committed: Runnable? = null) {
        if (_binding == null) return
        val posts = filtered()
        // The adapter diffs the new list against the old one, and `committed` runs once that diff
        // is applied.
        adapter.submitList(posts, committed)
        // The empty message stays hidden during a load, so "No posts" does not flash before
        // results arrive.
        binding.empty.visibility = if (posts.isEmpty() && !loading) View.VISIBLE else View.GONE
        binding.empty.text = if (all.isEmpty()) "No posts yet" else "No posts match this filter"
    }

    private fun load(
        silent: Boolean,
        freshShuffle: Boolean,
        scrollTop: Boolean,
        pin: Set<String> = emptySet(),
        onlyIfAtTop: Boolean = false
    ) {
        // A second load while one is running is dropped and only clears the spinner; the first
        // load's result is the one shown.
        if (loading) { _binding?.refresh?.isRefreshing = false; return }   // coalesce overlapping loads
        loading = true
        // The skeleton appears only for a visible load with nothing on screen; otherwise the old
        // feed stays up while loading.
        if (!silent && all.isEmpty()) showSkeleton(true)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val ctx = requireContext()
                val m = PostsRepository.loadMe(ctx)
                me = m
                val result = PostsRepository.loadFeed(ctx, m, freshShuffle)
                var posts = result.posts
                // Applied posts go to the very top.
                if (pin.isNotEmpty()) {
                    // Example: with pin {b} and feed [a, b, c], p is [b] and rest is [a, c], so
                    // the result is [b, a, c]; several pinned posts are ordered newest first.
                    val p = posts.filter { pin.contains(it.id) }
                    val rest = posts.filter { !pin.contains(it.id) }
                    posts = p.sortedByDescending { Ui.parseIso(it.createdAt) } + rest
                }
                // Share + persist the feed.
                PostsCache.posts = posts
                PostsCache.following = HashSet(result.following)
                PostsCache.loadedAt = System.currentTimeMillis()
                PostsCache.save(ctx, m.id)
                // A background refresh never swaps the feed out under a user
                // who has scrolled away; they get the NEW-posts pill instead.
                if (onlyIfAtTop && !atTop()) {
                    // loading must be cleared before checkNew, which returns at once during a
                    // load; it then compares the server against the old `all` and fills the pill.
                    loading = false
                    checkNew()
                    return@launch
                }
                all = posts; following.clear(); following.addAll(result.following)
                // The feed now contains everything pending — drop all NEW-post state.
                pendingIds = emptyList(); dismissedUpTo = 0; hidePill()
                // Cleared before render so the empty message can appear if the new feed is empty.
                loading = false
                // Scrolled once the new list is shown, or the list keeps its old first row in view.
                render { if (scrollTop) _binding?.list?.scrollToPosition(0) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                loading = false
                // When Ui handles an expired session nothing else is shown; otherwise a silent
                // load with posts already on screen fails quietly.
                if (!Ui.handleSessionExpired(act, e)) {
                    if (!silent || all.isEmpty()) Ui.toast(act, e.message ?: "Couldn't load posts")
                    // Re-rendered now that loading is false, so the empty message can appear.
                    render()
                }
            } finally { loading = false; showSkeleton(false); _binding?.refresh?.isRefreshing = false }
        }
    }

    /** Patches ONE post in the list + cache and re-renders, so a
     *  like/save/comment tap never costs a feed re-sort or a network round-trip. */
    private fun updatePost(id: String, change: (PostsRepository.Post) -> PostsRepository.Post) {
        // Posts with other IDs are kept as they are, and an ID not in the feed changes nothing;
        // the cache list is updated in memory only, with no call to PostsCache.save.
        all = all.map { if (it.id == id) change(it) else it }
        PostsCache.posts = all
        render()
    }

    /** Shared failure handling for the interaction taps: an expired session
     *  is handled by Ui, anything else is a toast carrying the error's own
     *  message. */
    internal fun fail(e: Exception, fallback: String) {
        // Cancellation is rethrown so the coroutine still stops instead of showing a toast.
        if (e is CancellationException) throw e
        if (Ui.handleSessionExpired(act, e)) return
        Ui.toast(act, e.message ?: fallback)
    }

    /** A unique-violation error: SQLSTATE 23505 or a "duplicate" message. */
    private fun isDuplicate(e: Exception): Boolean {
        val msg = e.message.orEmpty()
        // Example: a message "duplicate key value violates unique constraint" matches the first
        // test.
        return msg.contains("duplicate", ignoreCase = true) || "23505" in msg
    }

    // Optimistic: patch locally at once, persist, revert on failure.
    private fun like(p: PostsRepository.Post) {
        // The profile is captured now, so the request uses the same user even if `me` changes
        // later.
        val m = me ?: return
        val next = !p.likedByMe
        // The post is patched before the request is sent, so the tap shows at once.
        updatePost(p.id, LikeUpdate(next))
        viewLifecycleOwner.lifecycleScope.launch {
            try { PostsRepository.setLiked(requireContext(), m, p, next) }
            catch (e: Exception) {
                // A duplicate means the row is already in that state — no revert, no toast.
                if (isDuplicate(e)) return@launch
                // Undoes the optimistic patch for the same target state before the error toast.
                updatePost(p.id, LikeRevert(next))
                fail(e, if (next) "Failed to like. Try again." else "Failed to unlike. Try again.")
            }
        }
    }

    private fun save(p: PostsRepository.Post) {
        val m = me ?: return
        val next = !p.savedByMe
        updatePost(p.id, SaveUpdate(next))
        viewLifecycleOwner.lifecycleScope.launch {
            // The confirmation toast is shown only after the server call succeeds.
            try { PostsRepository.setSaved(requireContext(), m, p, next); Ui.toast(act, if (next) "Saved" else "Removed from saved") }
            catch (e: Exception) {
                // Only a duplicate on saving is ignored; on unsaving, every error reverts and
                // shows a toast.
                if (next && isDuplicate(e)) return@launch   // it is already saved
                updatePost(p.id, SaveRevert(next))
                fail(e, if (next) "Failed to save. Try again." else "Failed to unsave. Try again.")
            }
        }
    }

    private fun follow(a: PostsRepository.Author) {
        val m = me ?: return
        val wasFollowing = following.contains(a.id)
        if (wasFollowing) following.remove(a.id) else following.add(a.id)
        // All rows are rebound because any visible post by this author shows follow state, and the
        // adapter reads `following` through its lambda.
        adapter.notifyItemRangeChanged(0, adapter.itemCount)
        viewLifecycleOwner.lifecycleScope.launch {
            // The cache gets a copy of the follow set only after the server call succeeds, so a
            // failed toggle never reaches it.
            try { PostsRepository.setFollowing(requireContext(), m, a.id, !wasFollowing); PostsCache.following = HashSet(following) }
            catch (e: Exception) {
                // Reverses the local toggle done before the request, then rebinds all rows again.
                if (wasFollowing) following.add(a.id) else following.remove(a.id)
                adapter.notifyItemRangeChanged(0, adapter.itemCount)
                fail(e, "Couldn't update follow. Try again.")
            }
        }
    }

    private fun showMenu(p: PostsRepository.Post) {
        val isMine = p.userId == me?.id
        val dialog = BottomSheetDialog(requireContext())
        val ds = SheetPostActionsBinding.inflate(LayoutInflater.from(requireContext()))
        dialog.setContentView(ds.root)
        // Reporting is hidden for the user's own posts and for system-authored posts; delete is
        // shown only for the user's own posts, and repost is always offered.
        ds.actReport.visibility = if (isMine || p.author.isSystem) View.GONE else View.VISIBLE
        ds.actDelete.visibility = if (isMine) View.VISIBLE else View.GONE
        ds.actRepost.setOnClickListener { dialog.dismiss(); confirmRepost(p) }
        ds.actReport.setOnClickListener { dialog.dismiss(); pickReason(p) }
        ds.actDelete.setOnClickListener { dialog.dismiss(); confirmDelete(p) }
        dialog.show()
    }

    private fun confirmDelete(p: PostsRepository.Post) {
        // The profile is captured when the dialog opens; without a loaded profile no dialog is
        // shown.
        val m = me ?: return
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setMessage("Delete this post permanently? This cannot be undone.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch { deleteAndRefresh(m, p) }
            }.show()
    }

    private fun confirmRepost(p: PostsRepository.Post) {
        // Example: "Hello\nworld" becomes "Hello world"; longer text is cut to 60 characters, and
        // blank content reads "this post".
        val preview = p.content.replace("\n", " ").take(60).trim().ifEmpty { "this post" }
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setMessage("Repost \"$preview\"?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Repost") { _, _ -> doRepost(p) }.show()
    }

    private fun doRepost(p: PostsRepository.Post) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Reloaded so a posting restriction set since the last load is enforced here,
                // before the repost request.
                me = PostsRepository.loadMe(requireContext())   // refresh before the permissions check
                if (me!!.postingRestricted) { Ui.toast(act, "Posting has been temporarily disabled by an admin."); return@launch }
                val newId = PostsRepository.repost(requireContext(), me!!, p)
                Ui.toast(act, "Reposted successfully")
                // Pin the repost to the top without re-shuffling the feed.
                load(silent = true, freshShuffle = false, scrollTop = true, pin = setOf(newId))
            } catch (e: Exception) {
                val msg = e.message.orEmpty()
                when {
                    "42501" in msg || "row-level security" in msg.lowercase() ->
                        Ui.toast(act, "Posting has been temporarily disabled by an admin.")
                    "RATE_LIMIT:" in msg ->
                        Ui.toast(act, msg.substringAfter("RATE_LIMIT:").trim())
                    else -> fail(e, "Repost failed")
                }
            }
        }
    }

    private fun pickReason(p: PostsRepository.Post) {
        val options = arrayOf("Abusive content", "Sexual content", "Threat/Bullying", "Fake information",
            "Spam", "Inappropriate media", "Something else…")
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Report this post")
            .setItems(options) { _, i ->
                if (i == options.lastIndex) askReasonText(p) else submitReport(p, options[i])
            }.show()
    }

    private fun askReasonText(p: PostsRepository.Post) {
        val input = EditText(requireContext()).apply {
            hint = "Type your reason here..."
            setPadding(20.dp(), 14.dp(), 20.dp(), 14.dp())
            gravity = Gravity.TOP
        }
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Why are you reporting this?")
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Submit") { _, _ ->
                val r = input.text?.toString()?.trim() ?: ""
                // Blank or whitespace-only text is refused with a toast, and nothing is submitted.
                if (r.isEmpty()) Ui.toast(act, "Please write or select a reason") else submitReport(p, r)
            }.show()
    }

    private fun submitReport(p: PostsRepository.Post, reason: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            // The thank-you toast is shown only after the report call returns without an error.
            try { PostsRepository.reportPost(requireContext(), p, reason); Ui.toast(act, "Report submitted. Thank you!") }
            catch (e: Exception) { fail(e, "Report failed. Please try again.") }
        }
    }
}
