/*
 * Shows the signed-in user's profile: a header above a list that switches between the user's posts
 * and videos. The RecyclerView uses a ConcatAdapter that always starts with the header adapter.
 * `applyBody` picks one body adapter from the sub tab and the load state, and `load()` fetches
 * everything in parallel and then calls `applyBody` and refreshes the header. Companion-object
 * caches seed each new view with the last data, so it shows content before the network answers. On
 * the videos tab, one shared ExoPlayer is moved by `pickActive` to the most visible row. Likes,
 * saves and shares change local state first, then launch the matching repository work.
 */
package com.velrotra.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.velrotra.app.databinding.FragmentMyProfileBinding
import com.velrotra.app.databinding.ItemMyProfileHeaderBinding
import com.velrotra.app.databinding.ItemProfileEmptyBinding
import com.velrotra.app.databinding.ItemProfileLoadingBinding
import com.velrotra.app.databinding.SheetGraduateBinding
import com.velrotra.app.databinding.SheetUpgradeBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlin.jvm.internal.Ref
import java.io.IOException

/**
 * My Profile tab — header plus the user's posts or videos.
 */
class MyProfileFragment : Fragment() {

    /**
     * These are static fields, so their values outlive any one fragment instance and any one view.
     * Every fragment created later starts from them.
     */
    companion object {
        // Last loaded data, shown immediately when the view is created again.
        var cacheOwn: OwnProfileRepository.Own? = null
        var cachePosts: List<PostsRepository.Post>? = null
        var cacheMe: PostsRepository.Me? = null
        var cacheVideos: List<VideosRepository.Video>? = null
        var cacheStats: CreatorStats.Stats? = null

        /**
         * Used as the department pills in the graduate sheet. It is also the first part of
         * ALL_FIELDS.
         */
        val SECONDARY_DEPTS = listOf("Science", "Art", "Commercial", "Technology", "Humanities")
        /**
         * This list feeds the course dropdown in the university upgrade sheet.
         */
        val UNI_COURSES = listOf(
            "Medicine & Surgery", "Law", "Engineering (Civil)", "Engineering (Electrical)",
            "Engineering (Mechanical)", "Engineering (Chemical)", "Architecture", "Computer Science",
            "Information Technology", "Cybersecurity", "Software Engineering", "Data Science",
            "Accounting", "Economics", "Business Administration", "Marketing", "Finance",
            "Banking & Finance", "Mass Communication", "Journalism", "Public Relations",
            "English Language", "Literature in English", "History & International Studies",
            "Political Science", "Philosophy", "Sociology", "Psychology",
            "Education (Biology)", "Education (Mathematics)", "Nursing Science", "Pharmacy",
            "Biochemistry", "Microbiology", "Physiology", "Anatomy", "Public Health", "Dentistry",
            "Veterinary Medicine", "Agricultural Science", "Environmental Science", "Geology",
            "Physics", "Chemistry", "Mathematics", "Statistics", "Estate Management",
            "Urban & Regional Planning", "Theatre & Film Studies", "Fine & Applied Arts", "Music",
        )
        /**
         * Secondary departments come first, then university courses. The graduate sheet's course
         * dropdown draws on this list.
         */
        val ALL_FIELDS = SECONDARY_DEPTS + UNI_COURSES

        /** Tertiary level options — country-specific; null = free entry. */
        fun levelOptions(country: String): List<String>? =
            if (country.isBlank() || country.equals("nigeria", ignoreCase = true))
                /**
                 * A blank country gets the same six fixed levels as "nigeria", in any letter case.
                 * Any other country gets null, and the upgrade sheet then shows a free-text field
                 * in place of pills.
                 */
                listOf("100 Level", "200 Level", "300 Level", "400 Level", "500 Level", "600 Level")
            else null
    }

    /**
     * Set in onCreateView and cleared in onDestroyView. Code that may run after the view is gone
     * checks this for null before it touches views.
     */
    internal var _binding: FragmentMyProfileBinding? = null
    /**
     * Throws if read while no view exists, so use it only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!
    /**
     * requireActivity throws when the fragment is detached. Every dialog and intent built from
     * `act` depends on being attached.
     */
    internal val act: FragmentActivity get() = requireActivity()

    /**
     * These fields are seeded from the companion caches when the fragment is built. The loaded
     * flags are true only if a cache existed, so applyBody shows the real list or an empty row at
     * once, not the loading row.
     */
    internal var own = cacheOwn
    internal var posts: List<PostsRepository.Post> = cachePosts ?: emptyList()
    internal var postsLoaded = cachePosts != null
    internal var me = cacheMe
    internal var videos: List<VideosRepository.Video> = cacheVideos ?: emptyList()
    internal var videosLoaded = cacheVideos != null
    internal var stats: CreatorStats.Stats? = cacheStats

    /**
     * Read by applyBody, pickActive, resumeVideo and the scroll listener. Only setSub changes it.
     */
    private var sub = 0                       // 0 = posts, 1 = videos
    /**
     * Set to true while an image upload runs. It dims the avatar to 0.5 and the cover to 0.7, and
     * it is cleared in handlePicked's finally block.
     */
    private var uploading = false
    /**
     * The picker result callback receives only a Uri, so the chosen target ("avatar" or "cover")
     * is kept here between pick() and handlePicked().
     */
    private var pickTarget = "avatar"

    // Header binding, kept while the view exists.
    private var hb: ItemMyProfileHeaderBinding? = null
    /**
     * All of these adapters are created in onViewCreated, so they must not be used before it runs.
     */
    internal lateinit var headerAdapter: SingleAdapter
    private lateinit var emptyAdapter: SingleAdapter
    private lateinit var loadingAdapter: SingleAdapter
    private lateinit var emptyVideosAdapter: SingleAdapter
    internal lateinit var videoAdapter: VideoAdapter
    internal lateinit var postAdapter: PostAdapter
    private lateinit var concat: ConcatAdapter
    /**
     * Holds the one body adapter currently inside concat, or null before the first applyBody. It
     * is compared by identity in applyBody and pickActive.
     */
    private var body: RecyclerView.Adapter<*>? = null

    /**
     * Each load() cancels the previous job, so two fetches never run at once.
     */
    private var loadJob: Job? = null
    /**
     * Limits guard to one error toast per load.
     */
    private var errorShown = false
    /**
     * Set when Settings is opened, so that onResume reloads once on return.
     */
    private var openedSettings = false
    /**
     * Time of the last load on the elapsedRealtime clock. onHiddenChanged uses it to reload after
     * more than 30 seconds.
     */
    private var lastLoad = 0L

    /**
     * The launcher is registered as a field, during construction, because the Activity Result API
     * requires registration before the fragment is created. A cancelled pick (null Uri) is
     * ignored.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) handlePicked(uri)
    }

    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, dp(12) = 33.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Empty when the session has no user id.
     */
    internal val meId: String get() = SessionStore.userId(requireContext()) ?: ""

    override fun onCreateView(inflater: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _binding = FragmentMyProfileBinding.inflate(inflater, c, false)
        return binding.root
    }

    /**
     * Pending ticker and pick runnables are removed first, so they cannot run against a released
     * player or a dead view. The player is released and activePos is reset, because onViewCreated
     * creates a fresh player for the next view.
     */
    override fun onDestroyView() {
        vHandler.removeCallbacksAndMessages(null)
        player?.release(); player = null; activePos = -1
        hb = null; body = null
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The header row is built by createHeader and bound by renderHeader, so refreshing the
        // header adapter re-runs renderHeader with the current state.
        headerAdapter = SingleAdapter(::createHeader) { renderHeader() }
        // Each of these single-row adapters inflates a fixed view and has an empty bind step. The
        // two empty-state rows differ only in their message.
        emptyAdapter = SingleAdapter(
            { p -> ItemProfileEmptyBinding.inflate(layoutInflater, p, false)
                .also { it.root.findViewById<TextView>(R.id.emptyText)?.text = "You haven't posted anything yet" }.root },
            {},
        )
        loadingAdapter = SingleAdapter(
            { p -> ItemProfileLoadingBinding.inflate(layoutInflater, p, false).root }, {},
        )
        emptyVideosAdapter = SingleAdapter(
            { p -> ItemProfileEmptyBinding.inflate(layoutInflater, p, false)
                .also { it.root.findViewById<TextView>(R.id.emptyText)?.text = "You haven't posted any videos yet" }.root },
            {},
        )
        // Cached videos are submitted right away, so the videos tab can show them before the new
        // load finishes.
        videoAdapter = VideoAdapter(videoCb)
        if (videosLoaded) videoAdapter.submit(videos)
        // meId is passed as a lambda, so the adapter reads the session user id when it needs it,
        // not once here.
        postAdapter = PostAdapter({ meId }, EmptyStringSetProvider, TrueProvider, callbacks)

        // concat starts with only the header. applyBody adds the single body adapter after it, so
        // the header is always adapter position 0.
        concat = ConcatAdapter(headerAdapter)
        binding.list.layoutManager = LinearLayoutManager(requireContext())
        binding.list.adapter = concat
        // Animations are turned off, so body swaps and list resubmits appear at once.
        binding.list.itemAnimator = null
        binding.list.setItemViewCacheSize(10)

        // The player must exist before any pickActive call, because activate returns early when it
        // is null.
        createPlayer()

        binding.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, state: Int) {
                // When scrolling stops, the active video is chosen at once, without waiting for
                // the debounce below.
                if (state == RecyclerView.SCROLL_STATE_IDLE) pickActive()
            }
            // Debounces selection on the videos tab. Each scroll event reposts pickRunnable, so it
            // runs only 140 ms after the last scroll event.
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (sub != 1) return
                vHandler.removeCallbacks(pickRunnable)
                vHandler.postDelayed(pickRunnable, 140)
            }
        })

        binding.refresh.setColorSchemeResources(R.color.accent)
        binding.refresh.setProgressBackgroundColorSchemeColor(0xFF1F1B2E.toInt())
        // Pull-to-refresh reloads everything. load() later stops the spinner.
        binding.refresh.setOnRefreshListener { load() }

        // Pads the top by the status bar height, and returns the insets unconsumed so child views
        // can still use them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0)
            insets
        }

        // Cached posts go in before the first applyBody, so the body shows them. load() then
        // fetches fresh data.
        if (postsLoaded) postAdapter.submitList(posts)
        applyBody()
        load()
    }

    /**
     * When the fragment is hidden or shown, for example by a host that switches tabs this way, the
     * video pauses or resumes. On showing, it also reloads if the last load is more than 30
     * seconds old.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) pauseVideo() else resumeVideo()
        if (!hidden && _binding != null &&
            SystemClock.elapsedRealtime() - lastLoad > 30_000
        ) load()
    }

    /**
     * If the list is scrolled, a reselected tab scrolls it back to the top. If it is already at
     * the top, the tab shows the refresh spinner and reloads.
     */
    fun onTabReselected() {
        val b = _binding ?: return
        val lm = b.list.layoutManager as LinearLayoutManager
        if (lm.findFirstVisibleItemPosition() > 0) b.list.smoothScrollToPosition(0)
        else { b.refresh.isRefreshing = true; load() }
    }

    // ── Sub tabs ───────────────────────────────────────────────────────────

    internal fun applyBody() {
        // Picks the body adapter. Not loaded means the loading row, loaded but empty means the
        // empty row, and otherwise the real list. For example, with sub = 1, videosLoaded = true
        // and no videos, emptyVideosAdapter is chosen.
        val next: RecyclerView.Adapter<*> = if (sub == 1) {
            if (!videosLoaded) loadingAdapter else if (videos.isEmpty()) emptyVideosAdapter else videoAdapter
        } else {
            if (!postsLoaded) loadingAdapter else if (posts.isEmpty()) emptyAdapter else postAdapter
        }
        // If the wanted adapter is already in place, the method returns without removing and
        // re-adding it, which would rebind every body row.
        if (body === next) return
        body?.let { concat.removeAdapter(it) }
        concat.addAdapter(next)
        body = next
    }

    // ── Header (built once) ────────────────────────────────────────────────

    private fun createHeader(parent: ViewGroup): View {
        // Called when the header row's view is created. The binding is kept in hb so renderHeader
        // can reach it, and the click listeners are set only here.
        val b = ItemMyProfileHeaderBinding.inflate(layoutInflater, parent, false)
        hb = b
        PostUi.circleClip(b.avatarWrap)

        b.walletBtn.setOnClickListener { startActivity(Intent(act, WalletActivity::class.java)) }
        b.savedBtn.setOnClickListener { startActivity(Intent(act, SavedActivity::class.java)) }
        b.notifBtn.setOnClickListener { NotificationsActivity.open(act) }
        b.statFollowersBtn.setOnClickListener {
            // The follower and following lists open only if the session has a user id. Otherwise
            // the tap does nothing.
            SessionStore.userId(act)?.let { id -> startActivity(PeopleListActivity.intent(act, "followers", id)) }
        }
        b.statFollowingBtn.setOnClickListener {
            SessionStore.userId(act)?.let { id -> startActivity(PeopleListActivity.intent(act, "following", id)) }
        }
        b.settingsBtn.setOnClickListener { showSettings() }
        b.coverWrap.setOnClickListener { showCoverSheet() }
        b.avatarWrap.setOnClickListener { showAvatarSheet() }
        b.referralCopy.setOnClickListener { copyReferral(it as TextView) }
        b.subPosts.setOnClickListener { setSub(0) }
        b.subVideos.setOnClickListener { setSub(1) }
        b.upgradeBanner.setOnClickListener { openUpgrade() }
        b.graduateBanner.setOnClickListener { openGraduate() }
        return b.root
    }

    /**
     * Paints the header from own, stats, sub and uploading, and returns at once if no header view
     * exists. The name comes from the profile's non-blank name, then the session name, then
     * "User". The initials fall back to the first two characters in upper case, so "ada" gives
     * "AD".
     */
    private fun renderHeader() {
        val b = hb ?: return
        val o = own
        val p = o?.profile
        val name = p?.name?.takeIf { it.isNotBlank() } ?: SessionStore.name(requireContext()) ?: "User"
        b.name.text = name
        b.email.text = o?.email ?: (SessionStore.email(requireContext()) ?: "")
        b.avatarText.text = p?.initials ?: name.take(2).uppercase()
        b.avatarWrap.alpha = if (uploading) 0.5f else 1f
        b.coverWrap.alpha = if (uploading) 0.7f else 1f

        val avatar = p?.avatarUrl
        if (avatar != null) {
            b.avatarImage.visibility = View.VISIBLE
            // The image URL is kept in the view's tag, so a refresh with the same URL does not
            // start a new image request. The tag is cleared when there is no image, so the next
            // URL always loads.
            if (b.avatarImage.tag != avatar) {
                b.avatarImage.tag = avatar
                Coil.imageLoader(b.avatarImage.context).enqueue(
                    ImageRequest.Builder(b.avatarImage.context).data(avatar).target(b.avatarImage)
                        .crossfade(true).build(),
                )
            }
        } else { b.avatarImage.visibility = View.GONE; b.avatarImage.tag = null }

        val cover = p?.coverUrl
        if (cover != null) {
            b.coverImage.visibility = View.VISIBLE; b.coverEmpty.visibility = View.GONE
            if (b.coverImage.tag != cover) {
                b.coverImage.tag = cover
                Coil.imageLoader(b.coverImage.context).enqueue(
                    ImageRequest.Builder(b.coverImage.context).data(cover).target(b.coverImage)
                        .crossfade(true).build(),
                )
            }
        } else { b.coverImage.visibility = View.GONE; b.coverEmpty.visibility = View.VISIBLE; b.coverImage.tag = null }

        stylePill2(b.subPosts, sub == 0)
        stylePill2(b.subVideos, sub == 1)

        // With no profile, every profile-based part is hidden, and the method returns before it
        // reads any profile fields.
        if (p == null) {
            b.schoolTypeBadge.visibility = View.GONE; b.referralCard.visibility = View.GONE
            b.bio.visibility = View.GONE; b.statRow.visibility = View.GONE
            b.upgradeBanner.visibility = View.GONE; b.graduateBanner.visibility = View.GONE
            return
        }

        // Creator mode shows the creator stats block and hides the plain stat row set below. The
        // two are never shown together.
        b.creatorStats.visibility = if (p.creatorMode) View.VISIBLE else View.GONE
        // The stat texts are written only when stats are loaded. Otherwise they keep whatever they
        // showed before.
        stats?.let {
            b.statFollowers.text = CreatorStats.fmt(it.followers)
            b.statFollowing.text = CreatorStats.fmt(it.following)
            b.statVideos.text = CreatorStats.fmt(it.videos)
            b.statLikes.text = CreatorStats.fmt(it.likes)
        }

        // A blank school type counts as "secondary". Any value other than "university" or
        // "graduated" shows the Secondary badge.
        val type = p.schoolType.ifBlank { "secondary" }
        val isUni = type == "university"
        val isGrad = type == "graduated"
        b.schoolTypeBadge.visibility = View.VISIBLE
        b.schoolTypeBadge.text = when {
            isUni -> "🎓 University"
            isGrad -> "🎉 Graduated"
            else -> "🏫 Secondary"
        }

        val code = o.referralCode
        if (code != null) { b.referralCard.visibility = View.VISIBLE; b.referralCode.text = code }
        else b.referralCard.visibility = View.GONE

        b.bio.visibility = View.VISIBLE
        val bio = p.bio
        // A real bio uses the light text color. A missing or blank bio shows a placeholder in
        // grey.
        if (!bio.isNullOrBlank()) { b.bio.text = p.bio; b.bio.setTextColor(0xFFDCD0F5.toInt()) }
        else { b.bio.text = "No bio yet"; b.bio.setTextColor(0xFF666666.toInt()) }

        b.statRow.visibility = if (p.creatorMode) View.GONE else View.VISIBLE
        // The label for the class row comes from the country and the school type.
        val klass = PostsRepository.classWord(p.country, type)
        // Blank profile values are shown as "Not set".
        fun renderHeaderV(s: String): String = s.ifBlank { "Not set" }
        b.p1Label.text = "School"
        b.p1Value.text = renderHeaderV(p.school)
        // Graduates show their field and an alumni status. University students show level and
        // course. Everyone else shows class and department.
        when {
            isGrad -> {
                b.p2Label.text = "Field"; b.p2Value.text = renderHeaderV(p.department)
                b.p3Label.text = "Status"; b.p3Value.text = "Alumni 🎓"
            }
            isUni -> {
                b.p2Label.text = klass; b.p2Value.text = renderHeaderV(p.cls)
                b.p3Label.text = "Course"; b.p3Value.text = renderHeaderV(p.department)
            }
            else -> {
                b.p2Label.text = klass; b.p2Value.text = renderHeaderV(p.cls)
                b.p3Label.text = "Dept"; b.p3Value.text = renderHeaderV(p.department)
            }
        }

        // The upgrade banner appears only for secondary students, with a blank type counted as
        // secondary. The graduate banner appears for everyone except graduates.
        b.upgradeBanner.visibility = if (type == "secondary") View.VISIBLE else View.GONE
        b.graduateBanner.visibility = if (isGrad) View.GONE else View.VISIBLE
    }

    private fun stylePill2(tv: TextView, active: Boolean) {
        // Resource id 0 clears the background of the inactive tab.
        tv.setBackgroundResource(if (active) R.drawable.profile_tab_active else 0)
        tv.setTextColor(Color.parseColor(if (active) "#FFFFFF" else "#C7B2FF"))
    }

    /**
     * Stops any playing video, swaps the body and restyles the pills. If the header is scrolled
     * off, it jumps so the new body starts at the top. On the videos tab it picks a video after
     * the next layout pass.
     */
    private fun setSub(i: Int) {
        if (sub == i) return
        deactivate()
        sub = i
        applyBody()
        headerAdapter.refresh()
        val lm = binding.list.layoutManager as LinearLayoutManager
        if (lm.findFirstVisibleItemPosition() > 0) lm.scrollToPositionWithOffset(1, 0)
        if (i == 1) binding.list.post { pickActive() }
    }

    // ── Video: one shared player ───────────────────────────────────────────

    private val vHandler = Handler(Looper.getMainLooper())
    /**
     * activePos is an index into videos, not an adapter position, and -1 means none. userPaused
     * records a manual pause, so resumeVideo does not restart that video. muted carries over to
     * each newly activated video.
     */
    private var player: ExoPlayer? = null
    private var activePos = -1
    private var userPaused = false
    private var muted = false

    /**
     * REPEAT_MODE_ONE loops the current video. Passing true to setAudioAttributes lets the player
     * manage audio focus. The thumbnail stays visible until the first frame renders, and a
     * playback error shows a toast only while the fragment is attached and the device is online.
     */
    private fun createPlayer() {
        val p = ExoPlayer.Builder(requireContext()).build()
        p.repeatMode = Player.REPEAT_MODE_ONE
        p.setAudioAttributes(
            AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).setUsage(C.USAGE_MEDIA).build(), true,
        )
        p.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() { holderAt(activePos)?.b?.thumb?.visibility = View.GONE }
            override fun onPlayerError(error: PlaybackException) {
                if (context == null) return
                if (Net.isOnline(context!!)) Ui.toast(act, "Couldn't play this video")
            }
        })
        player = p
    }

    /**
     * Adds 1 to skip the header row. The result is null when that row is not laid out or is not a
     * video row.
     */
    private fun holderAt(pos: Int): VideoAdapter.VH? {
        val rv = _binding?.list ?: return null
        return rv.findViewHolderForAdapterPosition(pos + 1) as? VideoAdapter.VH
    }

    private val pickRunnable = Runnable { pickActive() }

    /**
     * Chooses which visible video should play, from the share of each row's player area that lies
     * inside the list. For example, a 600 px area with its top 200 px above the list gives a
     * fraction of 400/600, about 0.67.
     */
    fun pickActive() {
        val rv = _binding?.list ?: return
        // Runs only while the fragment is attached, visible and resumed. This stops hidden or
        // paused tabs from starting playback.
        if (!isAdded || isHidden || !isResumed) return
        if (sub != 1 || body !== videoAdapter || videos.isEmpty()) { deactivate(); return }
        val lm = rv.layoutManager as LinearLayoutManager
        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition()
        if (first < 0) return

        var bestPos = -1
        var bestFraction = 0f
        var activeFraction = 0f
        for (pos in first..last) {
            // Rows that are not video holders, such as the header, are skipped.
            val holder = rv.findViewHolderForAdapterPosition(pos) as? VideoAdapter.VH ?: continue
            // Adapter position 0 is the header, so video index is one less.
            val index = pos - 1
            val area = holder.b.playerWrap
            val top = maxOf(holder.itemView.top + area.top, 0)
            val bottom = minOf(holder.itemView.top + area.bottom, rv.height)
            val vis = (bottom - top).coerceAtLeast(0)
            val fraction = vis.toFloat() / maxOf(area.height, 1)
            if (index == activePos) activeFraction = fraction
            if (fraction > bestFraction) { bestFraction = fraction; bestPos = index }
        }
        // Playback needs a row at least half visible. If no row qualifies, the current video stops
        // only when it has dropped below 0.35, which keeps a partly scrolled video playing.
        if (bestPos < 0 || bestFraction < 0.5f) {
            if (activePos >= 0 && activeFraction < 0.35f) deactivate()
            return
        }
        if (bestPos == activePos) return
        // Switching away from a video that is still at least half visible needs a lead of 0.25.
        // For example, with the active video at 0.6 and the best at 0.8, the current video keeps
        // playing, since 0.8 < 0.85.
        if (activePos >= 0 && activeFraction >= 0.5f && bestFraction < activeFraction + 0.25f) return
        activate(bestPos)
    }

    /**
     * An out-of-range index or a missing player does nothing. deactivate runs first, so the old
     * row is reset before this row takes the player. The thumbnail stays shown until the first
     * frame, and the ticker restarts for the new video.
     */
    private fun activate(pos: Int) {
        val video = videos.getOrNull(pos) ?: return
        val p = player ?: return
        deactivate()
        activePos = pos; userPaused = false
        holderAt(pos)?.let {
            it.b.playerView.player = p
            it.b.thumb.visibility = View.VISIBLE
            it.b.playIcon.visibility = View.GONE
            it.b.mute.setImageResource(if (muted) R.drawable.ic_v_volume_off else R.drawable.ic_v_volume_on)
        }
        p.volume = if (muted) 0f else 1f
        p.setMediaItem(androidx.media3.common.MediaItem.fromUri(video.url))
        p.prepare(); p.playWhenReady = true
        vHandler.removeCallbacks(ticker)
        vHandler.post(ticker)
    }

    /**
     * The ticker is removed even when no video is active. Stopping the player and clearing its
     * items makes the next activate start from a fresh media item.
     */
    fun deactivate() {
        vHandler.removeCallbacks(ticker)
        if (activePos < 0) return
        holderAt(activePos)?.let {
            it.b.playerView.player = null; it.b.thumb.visibility = View.VISIBLE; it.b.progress.progress = 0
            it.b.playIcon.visibility = View.GONE
        }
        player?.run { playWhenReady = false; stop(); clearMediaItems() }
        activePos = -1
    }

    /**
     * Writes progress as parts per thousand. For example, 30 s into a 120 s video gives 250. It
     * reposts itself every 250 ms until deactivate or onDestroyView removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val p = player ?: return
            if (activePos >= 0 && p.duration > 0) {
                holderAt(activePos)?.b?.progress?.progress =
                    (p.currentPosition.toFloat() / p.duration * 1000).toInt()
            }
            vHandler.postDelayed(this, 250)
        }
    }

    /**
     * Pausing keeps the media loaded, so resuming continues from the same spot.
     */
    private fun pauseVideo() { player?.playWhenReady = false }
    /**
     * Resumes the active video unless the user paused it. On the videos tab in any other case, it
     * re-runs the selection after the next layout pass.
     */
    private fun resumeVideo() {
        val b = _binding ?: return
        if (sub == 1 && activePos >= 0 && !userPaused) player?.playWhenReady = true
        else if (sub == 1) b.list.post { pickActive() }
    }

    /**
     * Builds the action sheet in code. Each row dismisses the sheet before it runs its action.
     */
    private fun showVideoMenu(pos: Int) {
        val v = videos.getOrNull(pos) ?: return
        val dialog = BottomSheetDialog(act)
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF1F1B2E.toInt()); setPadding(0, dp(12), 0, dp(12)) }
        fun row(label: String, icon: Int, danger: Boolean, action: () -> Unit) {
            val tv = TextView(act).apply {
                text = label; textSize = 16f; setTextColor(if (danger) 0xFFFF6B6B.toInt() else 0xFFFFFFFF.toInt())
                gravity = Gravity.CENTER_VERTICAL; setPadding(dp(22), 0, dp(22), 0); compoundDrawablePadding = dp(18)
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
                compoundDrawableTintList = ColorStateList.valueOf(if (danger) 0xFFFF6B6B.toInt() else 0xFFB388FF.toInt())
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54))
                setOnClickListener { dialog.dismiss(); action() }
            }
            col.addView(tv)
        }
        // The save row's label and icon reflect the video's current saved state.
        row(if (v.saved) "Remove from saved" else "Save video", if (v.saved) R.drawable.ic_v_bookmark_filled else R.drawable.ic_v_bookmark, false) { videoCb.onSave(pos) }
        row("Share", R.drawable.ic_v_share, false) { videoCb.onShare(pos) }
        row("Views & likes", R.drawable.ic_v_eye, false) {
            startActivity(Intent(act, PostLikersActivity::class.java).putExtra("postId", v.id).putExtra("video", true))
        }
        row("Delete video", R.drawable.mi_delete, true) { confirmDeleteVideo(v) }
        dialog.setContentView(col); dialog.show()
    }

    /**
     * The delete task runs in the view lifecycle scope, so it is cancelled if the view is
     * destroyed.
     */
    private fun confirmDeleteVideo(v: VideosRepository.Video) {
        AlertDialog.Builder(act).setTitle("Delete this video?").setMessage("This cannot be undone.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch { DeleteVideoTask(this@MyProfileFragment, v).run() }
            }.show()
    }

    /**
     * The positions these callbacks receive are used as indexes into videos. holderAt adds the
     * header offset itself.
     */
    private val videoCb = object : VideoAdapter.Callbacks {
        // Tapping another video switches playback to it. Tapping the active video toggles play and
        // pause. userPaused takes the previous playWhenReady, so a pause sets it to true, and the
        // play icon fades in for a pause and out for a resume.
        override fun onTap(pos: Int) {
            val p = player ?: return
            if (pos != activePos) { activate(pos); return }
            userPaused = p.playWhenReady
            p.playWhenReady = !p.playWhenReady
            val icon = holderAt(pos)?.b?.playIcon ?: return
            icon.animate().cancel()
            if (userPaused) {
                icon.alpha = 0f; icon.visibility = View.VISIBLE
                icon.animate().alpha(1f).setDuration(120).start()
            } else {
                icon.animate().alpha(0f).setDuration(150).withEndAction { icon.visibility = View.GONE }.start()
            }
        }
        // A double tap plays the heart burst, which scales up and then fades. It likes the video
        // only if it is not liked yet, so a double tap never unlikes.
        override fun onDoubleTap(pos: Int) {
            val v = videos.getOrNull(pos) ?: return
            holderAt(pos)?.b?.heartBurst?.let { burst ->
                burst.animate().cancel()
                burst.visibility = View.VISIBLE; burst.alpha = 1f; burst.scaleX = 0.4f; burst.scaleY = 0.4f
                burst.animate().scaleX(1.15f).scaleY(1.15f).setDuration(220)
                    .withEndAction {
                        burst.animate().alpha(0f).setDuration(260)
                            .withEndAction { burst.visibility = View.GONE }.start()
                    }.start()
            }
            if (!v.liked) onLike(pos)
        }
        // The like state flips locally, and the count is clamped at 0 before the row refreshes.
        // applyLikeChange then does the remote work.
        override fun onLike(pos: Int) {
            val v = videos.getOrNull(pos) ?: return
            val liked = !v.liked
            v.liked = liked
            v.likes = maxOf(v.likes + (if (liked) 1 else -1), 0)
            videoAdapter.refreshActions(pos)
            viewLifecycleOwner.lifecycleScope.launch { applyLikeChange(v, liked, pos) }
        }
        override fun onComments(pos: Int) { videos.getOrNull(pos)?.let { openComments(it) } }
        // The share text is the caption, if any, on its own line, followed by the URL. The share
        // count goes up when the chooser opens, whether or not anything is sent.
        override fun onShare(pos: Int) {
            val v = videos.getOrNull(pos) ?: return
            val text = (if (v.text.isNotBlank()) v.text + "\n" else "") + v.url
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Share video"))
            v.shares += 1
            videoAdapter.refreshActions(pos)
            viewLifecycleOwner.lifecycleScope.launch { registerVideoShare(v) }
        }
        // Works like onLike for saves: it flips the state locally, clamps the count at 0,
        // refreshes the row, then runs applySaveChange.
        override fun onSave(pos: Int) {
            val v = videos.getOrNull(pos) ?: return
            val saved = !v.saved
            v.saved = saved
            v.saves = maxOf(v.saves + (if (saved) 1 else -1), 0)
            videoAdapter.refreshActions(pos)
            viewLifecycleOwner.lifecycleScope.launch { applySaveChange(v, saved, pos) }
        }
        override fun onMore(pos: Int) { showVideoMenu(pos) }
        override fun onFollow(pos: Int) {}
        // Scrolls back up to the header.
        override fun onProfile(pos: Int) { _binding?.list?.smoothScrollToPosition(0) }
        // Mute is a single toggle for the fragment. It updates the player volume and the icon on
        // the active row at once.
        override fun onMute() {
            muted = !muted
            videoAdapter.muted = muted
            player?.volume = if (muted) 0f else 1f
            holderAt(activePos)?.b?.mute?.setImageResource(
                if (muted) R.drawable.ic_v_volume_off else R.drawable.ic_v_volume_on,
            )
        }
    }

    // ── Comments ───────────────────────────────────────────────────────────

    private fun openComments(v: VideosRepository.Video) {
        // Builds the comments sheet in code. The Ref holders let several closures share mutable
        // state: the comment being replied to, and the reload action.
        val dialog = BottomSheetDialog(act)
        val replyTo = Ref.ObjectRef<VideosRepository.Comment?>()
        // reload starts as a no-op because the delete callback is built before the real reload
        // exists. It is set further down, once adapter and status are available.
        val reload = Ref.ObjectRef<() -> Unit>().apply { element = {} }
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setBackgroundResource(R.drawable.profile_sheet_bg) }
        val title = TextView(act).apply { text = "Comments"; setTextColor(Color.WHITE); textSize = 16f
            setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER; setPadding(dp(16), dp(16), dp(16), dp(12)) }
        col.addView(title, LinearLayout.LayoutParams(-1, -2))

        // The status text sits over the list in a FrameLayout, so it can show "Loading..." or
        // other messages in place.
        val status = TextView(act).apply { text = "Loading..."; setTextColor(0xFF9C97B0.toInt()); textSize = 14f; gravity = Gravity.CENTER }
        val rv = RecyclerView(act).apply { layoutManager = LinearLayoutManager(act) }
        val listWrap = FrameLayout(act).apply {
            addView(rv, FrameLayout.LayoutParams(-1, -1)); addView(status, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        }
        col.addView(listWrap, LinearLayout.LayoutParams(-1, 0, 1f))

        // The reply bar starts hidden.
        val replyBar = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(8), dp(8), dp(8)); visibility = View.GONE
        }
        val replyLabel = TextView(act).apply { setTextColor(0xFFB388FF.toInt()); textSize = 13f }
        replyBar.addView(replyLabel, LinearLayout.LayoutParams(0, -2, 1f))
        replyBar.addView(TextView(act).apply { text = "Cancel"; setTextColor(0xFF9C97B0.toInt()); textSize = 13f
            setPadding(dp(12), dp(8), dp(12), dp(8)) })
        col.addView(replyBar, LinearLayout.LayoutParams(-1, -2))

        val bar = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(8), dp(12), dp(12)) }
        val input = EditText(act).apply {
            hint = "Add a comment..."; setHintTextColor(0xFF9C97B0.toInt()); setTextColor(Color.WHITE); textSize = 15f
            maxLines = 4; setPadding(dp(16), dp(10), dp(16), dp(10)); background = GradientDrawable().apply { setColor(0xFF2A2540.toInt()); cornerRadius = dp(22).toFloat() }
        }
        bar.addView(input, LinearLayout.LayoutParams(0, -2, 1f))
        val sendBtn = TextView(act).apply { text = "Send"; setTextColor(0xFFB388FF.toInt()); setTypeface(null, Typeface.BOLD); textSize = 15f; setPadding(dp(14), dp(10), dp(6), dp(10)) }
        bar.addView(sendBtn)
        col.addView(bar, LinearLayout.LayoutParams(-1, -2))

        // Only the user's own comments open the delete prompt. Taps on other comments do nothing
        // here.
        val adapter = VideoCommentAdapter(
            ReplyTargetSetter(replyTo, replyLabel, replyBar, input, this),
            { c ->
                if (c.mine) AlertDialog.Builder(act).setMessage("Delete your comment?").setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete") { _, _ ->
                        viewLifecycleOwner.lifecycleScope.launch { deleteCommentAndReload(c, reload) }
                    }.show()
            },
        )
        rv.adapter = adapter
        // Child 1 is the Cancel label added above. Tapping it clears the reply target and hides
        // the bar.
        replyBar.getChildAt(1).setOnClickListener { replyTo.element = null; replyBar.visibility = View.GONE }

        reload.element = {
            viewLifecycleOwner.lifecycleScope.launch { loadCommentsInto(v, adapter, title, status) }
        }
        // Trimmed empty text is ignored. The button is disabled and dimmed before posting, and the
        // reply target is read now, so changes made while the post is in flight do not affect it.
        sendBtn.setOnClickListener send@{
            val text = input.text.toString().trim(); if (text.isEmpty()) return@send
            sendBtn.isEnabled = false; sendBtn.alpha = .5f
            val parent = replyTo.element
            viewLifecycleOwner.lifecycleScope.launch {
                postCommentAndReset(v, text, parent, input, replyTo, replyBar, reload, sendBtn)
            }
        }

        // The sheet is fixed at 70% of the screen height. It must be shown before reload runs the
        // first load.
        dialog.setContentView(col, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (resources.displayMetrics.heightPixels * 0.7f).toInt()))
        styleSheet(dialog)
        dialog.show()
        reload.element()
    }

    // ── Shared: referral + actions sheet + raise keyboard ──────────────────

    private fun copyReferral(btn: TextView) {
        // Does nothing without a profile row or a referral code. The button text shows "✓ Copied"
        // and returns to "Copy" after 2 seconds.
        val o = own ?: return
        val code = o.referralCode ?: return
        val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Referral code", code))
        Ui.toast(act, "Referral code copied!")
        btn.text = "✓ Copied"
        btn.postDelayed({ btn.text = "Copy" }, 2000)
    }

    /** Resizes for the soft keyboard and opens the sheet fully expanded on a transparent background. */
    private fun styleSheet(dialog: BottomSheetDialog) {
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Applied when the sheet is shown. The default sheet background is cleared so the
        // content's own background shows, and skipCollapsed makes a downward drag dismiss the
        // sheet, not collapse it.
        dialog.setOnShowListener {
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                ?.setBackgroundColor(Color.TRANSPARENT)
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            dialog.behavior.skipCollapsed = true
        }
    }

    /**
     * Each Triple holds a label, a danger flag and an action. Danger rows are drawn in red, and a
     * Cancel row is always added last.
     */
    private fun showActions(options: List<Triple<String, Boolean, () -> Unit>>) {
        val dialog = BottomSheetDialog(act)
        val col = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.profile_sheet_bg)
            setPadding(dp(8), dp(14), dp(8), dp(18))
        }
        // Resolves the theme's selectable background, so each row shows touch feedback.
        val ripple = TypedValue().also {
            act.theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true)
        }
        fun addRow(label: String, color: String, action: () -> Unit) {
            col.addView(TextView(act).apply {
                text = label; textSize = 16f; setTextColor(Color.parseColor(color))
                setPadding(dp(16), dp(15), dp(16), dp(15))
                setBackgroundResource(ripple.resourceId); isClickable = true
                setOnClickListener { dialog.dismiss(); action() }
            }, LinearLayout.LayoutParams(-1, -2))
        }
        options.forEach { (label, danger, action) ->
            addRow(label, if (danger) "#FF5C8A" else "#FFFFFF", action)
        }
        addRow("Cancel", "#8A7AA8") {}
        dialog.setContentView(col)
        styleSheet(dialog)
        dialog.show()
    }

    // ── Avatar / cover sheets ───────────────────────────────────────────────

    private fun showAvatarSheet() = showActions(listOf(
        Triple("📸  Change profile picture", false) { pick("avatar") },
        Triple("👁️  View profile picture", false) { openPhoto(own?.profile?.avatarUrl) },
    ))

    /**
     * View and remove options appear only when a cover URL exists.
     */
    private fun showCoverSheet() {
        val items = mutableListOf<Triple<String, Boolean, () -> Unit>>(
            Triple("📸  Change cover photo", false) { pick("cover") },
        )
        if (own?.profile?.coverUrl != null) {
            items.add(Triple("👁️  View cover photo", false) { openPhoto(own?.profile?.coverUrl) })
            items.add(Triple("🗑️  Remove cover photo", true) { removeCover() })
        }
        showActions(items)
    }

    override fun onPause() {
        super.onPause()
        pauseVideo()
    }

    /**
     * When returning from Settings, the profile reloads once, since it may have changed there.
     */
    override fun onResume() {
        super.onResume()
        resumeVideo()
        if (openedSettings) {
            openedSettings = false
            load()
        }
    }

    // ── Settings menu (gear) ────────────────────────────────────────────────

    private fun showSettings() {
        // The flag is set before the activity starts, so that onResume notices the return.
        openedSettings = true
        startActivity(Intent(act, SettingsActivity::class.java))
    }

    private fun confirmSignOut() {
        AlertDialog.Builder(act)
            .setMessage("Sign out of Velrotra?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Sign out") { _, _ ->
                // One shared sign-out: the push token is dropped while the session still exists,
                // then every cache is cleared and the back stack reset.
                SettingsActivity.signOut(act)
            }.show()
    }

    // ── Photo viewer / picker / upload ──────────────────────────────────────

    private fun openPhoto(url: String?) {
        // Opens the preview with a single-image list at index 0. A null or blank URL does nothing.
        url?.takeIf { it.isNotBlank() }?.let {
            startActivity(Intent(act, MediaPreviewActivity::class.java)
                .putExtra("items", Media.toJson(listOf(MediaItem(it, "image")))).putExtra("index", 0))
        }
    }

    /**
     * The target must be stored before launch, because the result callback cannot carry it.
     */
    private fun pick(target: String) { pickTarget = target; pickImage.launch("image/*") }

    /**
     * Rejects anything that is not an image, and any file over 52,428,800 bytes, which is 50 ×
     * 1024 × 1024. The target is copied first. The header dims while the upload runs, then the
     * profile is saved and the local and cached profile updated. The finally block clears the
     * dimming and refreshes the header only if a view still exists.
     */
    private fun handlePicked(uri: Uri) {
        val info = CloudUpload.describe(act, uri)
        if (info.kind != "image") { Ui.toast(act, "Please choose an image"); return }
        if (info.size > 52_428_800L) { Ui.toast(act, "File exceeds 50MB limit"); return }
        val target = pickTarget
        uploading = true; headerAdapter.refresh()
        Ui.toast(act, "Uploading…")
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val url = CloudUpload.upload(act, uri, info.name, info.mime, info.size, meId) {}
                OwnProfileRepository.setImage(act, target, url)
                applyImage(target, url)
                Ui.toast(act, if (target == "cover") "Cover photo updated!" else "Profile picture updated!")
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine can end normally. Session expiry is
                // handled before any generic failure toast.
                if (e is CancellationException) throw e
                if (!Ui.handleSessionExpired(act, e)) Ui.toast(act, "Upload failed")
            } finally { uploading = false; if (_binding != null) headerAdapter.refresh() }
        }
    }

    /**
     * Copies the profile with the new cover or avatar URL, and writes the same result to cacheOwn.
     * If own is null, nothing happens.
     */
    private fun applyImage(target: String, url: String?) {
        val o = own ?: return
        val p = o.profile
        own = o.withProfile(
            if (target == "cover") p.copy(coverUrl = url) else p.copy(avatarUrl = url),
        ).also { cacheOwn = it }
    }

    /**
     * Saving a null URL removes the cover. The header refreshes only after the server call
     * succeeds.
     */
    private fun removeCover() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                OwnProfileRepository.setImage(act, "cover", null)
                applyImage("cover", null)
                headerAdapter.refresh()
                Ui.toast(act, "Cover photo removed")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (!Ui.handleSessionExpired(act, e)) Ui.toast(act, "Couldn't remove cover photo")
            }
        }
    }

    // ── Sheet pills ─────────────────────────────────────────────────────────

    private fun stylePill(tv: TextView, on: Boolean) {
        tv.setBackgroundResource(if (on) R.drawable.chip_bg_active else R.drawable.chip_bg)
        tv.setTextColor(if (on) Color.WHITE else Color.parseColor("#C7B2FF"))
    }

    /**
     * Builds single-choice pills. A tap restyles every pill so only the tapped one is active, then
     * passes its value to onPick. No pill is selected at the start.
     */
    private fun buildPills(container: LinearLayout, options: List<String>, onPick: (String) -> Unit) {
        container.removeAllViews()
        val tvs = ArrayList<TextView>()
        for (value in options) {
            val tv = TextView(act).apply {
                text = value; textSize = 13.5f; setTypeface(typeface, Typeface.BOLD)
                setPadding(dp(16), dp(9), dp(16), dp(9))
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) }
            }
            stylePill(tv, false)
            tvs.add(tv)
            tv.setOnClickListener { tvs.forEach { t -> stylePill(t, t === tv) }; onPick(value) }
            container.addView(tv)
        }
    }

    private fun courseAdapter(list: List<String>) =
        ArrayAdapter(act, R.layout.item_dropdown, list)

    // ── Secondary → University upgrade ──────────────────────────────────────

    private fun openUpgrade() {
        val o = own ?: return
        val p = o.profile ?: return
        val dialog = BottomSheetDialog(act)
        val b = SheetUpgradeBinding.inflate(LayoutInflater.from(act))
        dialog.setContentView(b.root)
        styleSheet(dialog)

        // uniLevel is captured by the pill callback or the text watcher, and read on confirm.
        var uniLevel = ""
        val levels = levelOptions(p.country)
        b.levelLabel.text = PostsRepository.classWord(p.country, "university")
        if (levels != null) {
            buildPills(b.levelPills, levels) { uniLevel = it }
        } else {
            b.levelScroll.visibility = View.GONE
            b.levelText.visibility = View.VISIBLE
            b.levelText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
                override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
                override fun afterTextChanged(s: Editable?) { uniLevel = s?.toString() ?: "" }
            })
        }
        b.course.setAdapter(courseAdapter(UNI_COURSES))
        b.course.setDropDownBackgroundDrawable(ColorDrawable(0xFF1B0B33.toInt()))

        b.cancel.setOnClickListener { dialog.dismiss() }
        b.confirm.setOnClickListener {
            val uni = b.school.text?.toString()?.trim() ?: ""
            val course = b.course.text?.toString()?.trim() ?: ""
            when {
                uni.isEmpty() -> Ui.toast(act, "Enter your university name")
                uniLevel.isEmpty() -> Ui.toast(act, "Select your level")
                course.isEmpty() -> Ui.toast(act, "Enter your course")
                else -> submitSchool(dialog, it, "university", uni, uniLevel, course, "You're now a University student! 🎓")
            }
        }
        dialog.show()
    }

    // ── → Graduate upgrade ──────────────────────────────────────────────────

    private fun openGraduate() {
        val o = own ?: return
        val p = o.profile ?: return
        val dialog = BottomSheetDialog(act)
        val b = SheetGraduateBinding.inflate(LayoutInflater.from(act))
        dialog.setContentView(b.root)
        styleSheet(dialog)
        b.school.setText(p.school)

        // Secondary students start in department mode, with pills from SECONDARY_DEPTS. Others
        // start in course mode, with the ALL_FIELDS dropdown. Switching mode keeps both inputs,
        // but confirm reads only the current one, and the class is always sent as "Graduated".
        var gradMode = if (p.schoolType.ifBlank { "secondary" } == "secondary") "dept" else "course"
        var gradDept = ""
        buildPills(b.deptPills, SECONDARY_DEPTS) { gradDept = it }
        b.course.setAdapter(courseAdapter(ALL_FIELDS))
        b.course.setDropDownBackgroundDrawable(ColorDrawable(0xFF1B0B33.toInt()))

        fun applyMode() {
            stylePill(b.modeDept, gradMode == "dept")
            stylePill(b.modeCourse, gradMode == "course")
            b.deptScroll.visibility = if (gradMode == "dept") View.VISIBLE else View.GONE
            b.course.visibility = if (gradMode == "course") View.VISIBLE else View.GONE
        }
        b.modeDept.setOnClickListener { gradMode = "dept"; applyMode() }
        b.modeCourse.setOnClickListener { gradMode = "course"; applyMode() }
        applyMode()

        b.cancel.setOnClickListener { dialog.dismiss() }
        b.confirm.setOnClickListener {
            val school = b.school.text?.toString()?.trim() ?: ""
            val dept = if (gradMode == "dept") gradDept else (b.course.text?.toString()?.trim() ?: "")
            when {
                school.isEmpty() -> Ui.toast(act, "Enter your school name")
                dept.isEmpty() -> Ui.toast(act, if (gradMode == "dept") "Select your department" else "Enter your course")
                else -> submitSchool(dialog, it, "graduated", school, "Graduated", dept, "You're now an alumnus! 🎓")
            }
        }
        dialog.show()
    }

    /**
     * Disables and dims the button while the request runs, and keeps its label. On success it
     * dismisses the sheet, shows the message and reloads. On failure it restores the button, and
     * shows the error unless the session had expired.
     */
    private fun submitSchool(
        dialog: BottomSheetDialog, btn: View, type: String,
        school: String, cls: String, dept: String, success: String,
    ) {
        val label = (btn as? TextView)?.text
        btn.isEnabled = false; btn.alpha = 0.55f
        if (btn is TextView) btn.text = "Updating…"
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                OwnProfileRepository.changeSchool(act, type, school, cls, dept)
                dialog.dismiss()
                Ui.toast(act, success)
                load()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                btn.isEnabled = true; btn.alpha = 1f
                if (btn is TextView) btn.text = label
                if (!Ui.handleSessionExpired(act, e)) {
                    Ui.toast(act, "Update failed: ${e.message ?: "please try again"}")
                }
            }
        }
    }

    // ── Loading ─────────────────────────────────────────────────────────────

    internal suspend fun guard(fallback: String, block: suspend () -> Unit) {
        try { block() }
        catch (e: Exception) {
            if (e is CancellationException) throw e
            if (Ui.handleSessionExpired(act, e)) return
            if (e is IOException) return
            if (Net.isOnline(act) && !errorShown) { errorShown = true; Ui.toast(act, Net.message(e, fallback)) }
        }
    }

    /**
     * Cancels the previous load, resets the error toast, and records the time. supervisorScope
     * keeps one failing child from cancelling its siblings. The shared deferreds ownD and meD let
     * several loaders reuse the same two fetches. After all four loaders finish, the body is
     * chosen and the header repainted.
     */
    private fun load() {
        loadJob?.cancel()
        errorShown = false
        lastLoad = SystemClock.elapsedRealtime()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            supervisorScope {
                // The account row and me are fetched once; the pieces below share them.
                val ownD = async { OwnProfileRepository.load(act) }
                val meD = async { fetchMe() }
                val own = async { loadOwnProfile(ownD) }
                val feed = async { loadPosts(ownD, meD) }
                val videos = async { loadVideos() }
                val st = async { loadCreatorStats(ownD) }
                awaitAll(own, feed, videos, st)
                applyBody()
                headerAdapter.refresh()
            }
            // _binding is checked here because the view may be gone by the time loading finishes.
            _binding?.refresh?.isRefreshing = false
        }
    }

    /**
     * A null message is treated as empty, which gives false. A match on either substring counts as
     * a duplicate.
     */
    fun isDuplicate(e: Exception): Boolean =
        (e.message ?: "").contains("duplicate", true) || (e.message ?: "").contains("23505")

    /**
     * Replaces each post whose id matches with f's result, and leaves the others unchanged. An id
     * that matches nothing changes nothing. The new list is written to the cache and submitted.
     */
    fun updatePost(id: String, f: (PostsRepository.Post) -> PostsRepository.Post) {
        posts = posts.map { if (it.id == id) f(it) else it }
        cachePosts = posts
        postAdapter.submitList(posts)
    }

    /**
     * Returns silently until me has been loaded, since the delete task needs it.
     */
    fun confirmDelete(p: PostsRepository.Post) {
        val author = me ?: return
        AlertDialog.Builder(act).setTitle("Delete this post?").setMessage("This cannot be undone.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch { DeletePostTask(this@MyProfileFragment, author, p).run() }
            }
            .show()
    }

    /**
     * Post rows use these callbacks. Like and save need me, and return silently until it is
     * loaded.
     */
    private val callbacks = object : PostAdapter.Callbacks {
        override fun onAuthor(userId: String) {}
        override fun onSeen(post: PostsRepository.Post) {}
        override fun onFollow(author: PostsRepository.Author) {}

        // The post changes locally first through updatePost, then LikeTask carries out the remote
        // part with the new liked state.
        override fun onLike(post: PostsRepository.Post) {
            val author = me ?: return
            val liked = !post.likedByMe
            updatePost(post.id, LikeCountUpdate(liked))
            viewLifecycleOwner.lifecycleScope.launch { LikeTask(this@MyProfileFragment, author, post, liked).run() }
        }

        // Works like onLike: it updates the saved state locally, then runs SaveTask.
        override fun onSave(post: PostsRepository.Post) {
            val author = me ?: return
            val saved = !post.savedByMe
            updatePost(post.id, SaveCountUpdate(saved))
            viewLifecycleOwner.lifecycleScope.launch { SaveTask(this@MyProfileFragment, author, post, saved).run() }
        }

        // Passes the post's id, owner, anonymity flag, preview text and comment count to the
        // comments screen.
        override fun onComments(post: PostsRepository.Post) {
            startActivity(
                Intent(act, CommentsActivity::class.java)
                    .putExtra("postId", post.id)
                    .putExtra("postOwnerId", post.userId)
                    .putExtra("postAnonymous", post.anonymous)
                    .putExtra("postPreview", post.content)
                    .putExtra("count", post.commentCount)
            )
        }

        // Reuses the generic action sheet, with a red delete row that asks for confirmation before
        // deleting.
        override fun onMenu(post: PostsRepository.Post) {
            showActions(listOf(
                Triple("👁️  Views & likes", false) {
                    startActivity(Intent(act, PostLikersActivity::class.java).putExtra("postId", post.id))
                },
                Triple("🗑️  Delete post", true) { confirmDelete(post) },
            ))
        }

        // Opens the media preview at the tapped item's index, with every item in the list.
        override fun onMedia(items: List<MediaItem>, index: Int) {
            startActivity(Intent(act, MediaPreviewActivity::class.java)
                .putExtra("items", Media.toJson(items)).putExtra("index", index))
        }
    }
}
