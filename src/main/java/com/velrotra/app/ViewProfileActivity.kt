/*
 * Shows another user's profile as one scrolling list: a header with actions and tab chips,
 * followed by exactly one body adapter chosen from the current tab and post state. The companion's
 * open throttles repeated taps and passes the author's display fields as extras. onCreate paints
 * first from a ProfileCache snapshot or an extras-built preview, then calls setupList, which must
 * run before load, because load's sections call applyBody and that needs the ConcatAdapter. load
 * runs the profile, friends, relation, video and post fetches in parallel under supervisorScope,
 * each wrapped in guard, then stops the refresh spinner and caches a snapshot. Header actions and
 * post callbacks change local state such as rel, posts and following first, refresh the affected
 * adapter, and then launch the network work.
 */
package com.velrotra.app

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.velrotra.app.databinding.ActivityViewProfileBinding
import com.velrotra.app.databinding.ItemProfileAboutBinding
import com.velrotra.app.databinding.ItemProfileEmptyBinding
import com.velrotra.app.databinding.ItemProfileHeaderBinding
import com.velrotra.app.databinding.ItemProfileLoadingBinding
import com.velrotra.app.databinding.SheetComposeMessageBinding
import com.velrotra.app.databinding.SheetPostActionsBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Another user's profile: header with actions, and Posts / About / Rewards tabs
 * in one list.
 */
class ViewProfileActivity : AppCompatActivity() {

    /**
     * The companion is shared by every instance, so lastOpen throttles taps across all callers of
     * open and not just within one screen.
     */
    companion object {
        // Tab ids: Posts / About / Rewards.
        private const val TAB_POSTS = 0
        private const val TAB_ABOUT = 1
        private const val TAB_REWARDS = 2

        /** Time of the last open, used to ignore repeated taps within 600 ms. */
        private var lastOpen = 0L

        /** Opens the profile of [userId]. The author's display fields are passed
         *  as extras so the screen can paint before its own load finishes. */
        fun open(activity: Activity, userId: String, author: PostsRepository.Author? = null) {
            // A blank id returns before the throttle check, so it neither opens anything nor
            // resets the 600 ms window.
            if (userId.isBlank()) return
            val now = SystemClock.elapsedRealtime()
            // Example: an open at elapsed 10 000 ms followed by one at 10 400 ms gives a gap of
            // 400, which is less than 600, so the second returns. A call at 10 700 ms passes and
            // becomes the new lastOpen. elapsedRealtime is monotonic, so changes to the wall clock
            // do not affect this.
            if (now - lastOpen < 600L) return
            lastOpen = now
            activity.startActivity(
                Intent(activity, ViewProfileActivity::class.java).apply {
                    putExtra("userId", userId)
                    // Without an author only userId is sent, and onCreate then builds the preview
                    // from empty strings, "?" initials and false flags.
                    if (author != null) {
                        putExtra("name", author.name)
                        putExtra("initials", author.initials)
                        putExtra("avatar", author.avatarUrl)
                        putExtra("school", author.school)
                        putExtra("cls", author.cls)
                        putExtra("department", author.department)
                        putExtra("isSystem", author.isSystem)
                        putExtra("creator", author.creatorMode)
                    }
                },
                ActivityOptions.makeCustomAnimation(
                    activity, R.anim.profile_enter, R.anim.profile_exit_under
                ).toBundle(),
            )
        }
    }

    internal lateinit var binding: ActivityViewProfileBinding
    /**
     * hb is assigned in createHeader when the header view is inflated; renderHeader returns early
     * while it is still null.
     */
    private var hb: ItemProfileHeaderBinding? = null   // live bindings of the shown header
    /**
     * ab is assigned by aboutAdapter's factory; renderAbout does nothing until the About tab has
     * been shown once.
     */
    private var ab: ItemProfileAboutBinding? = null    // live bindings of the shown About panel

    // Header plus one body slot (About / Rewards / posts / empty / loading) in one ConcatAdapter.
    private lateinit var concat: ConcatAdapter
    internal lateinit var headerAdapter: SingleAdapter
    internal lateinit var aboutAdapter: SingleAdapter
    internal lateinit var rewardsAdapter: SingleAdapter
    private lateinit var emptyAdapter: SingleAdapter
    private lateinit var loadingAdapter: SingleAdapter
    internal lateinit var postAdapter: PostAdapter
    /**
     * Converts dp to pixels and truncates the result; for example, at density 2.75, dp(12) is
     * 33.0, which becomes 33.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    /**
     * body is the adapter currently placed after the header in concat; it is null until the first
     * applyBody.
     */
    internal var body: RecyclerView.Adapter<*>? = null
    private var tab = TAB_POSTS
    private var rewardsRoot: LinearLayout? = null

    /**
     * load cancels this job before starting another, so a pull-to-refresh during a load does not
     * leave two loads writing the same fields.
     */
    private var loadJob: Job? = null
    /**
     * errorShown is reset at the start of each load, so all of that load's guarded sections
     * together show at most one error toast.
     */
    private var errorShown = false

    /**
     * meId only stays empty when onCreate finishes early, before any binding or adapter exists.
     */
    internal var meId = ""
    internal lateinit var userId: String
    internal var profile: ProfileRepository.Profile? = null
    internal var rel: ProfileRepository.Rel? = null
    /**
     * A null friends or postsTotal means unknown, and renderHeader shows it as "–".
     */
    internal var friends: Int? = null
    internal var postsTotal: Int? = null
    internal var posts: List<PostsRepository.Post> = emptyList()
    /**
     * postsLoaded separates "not fetched yet", which shows the loading row, from "fetched and
     * empty", which shows the empty row.
     */
    internal var postsLoaded = false
    internal var me: PostsRepository.Me? = null
    internal var videos = 0
    /**
     * following holds the author ids the viewer follows as known locally; PostAdapter reads it
     * through a lambda, so onFollow's toggles show without rebuilding the adapter.
     */
    internal val following = HashSet<String>()
    /**
     * viewedThisSession holds the post ids already sent to SeenTask by this activity instance; add
     * returns false for repeats.
     */
    private val viewedThisSession = HashSet<String>()

    private fun styleTab(tv: TextView, active: Boolean) {
        // A resource id of 0 clears the background, so inactive tabs keep only the lighter text
        // colour.
        tv.setBackgroundResource(if (active) R.drawable.profile_tab_active else 0)
        tv.setTextColor(Color.parseColor(if (active) "#FFFFFF" else "#C7B2FF"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = SessionStore.userId(this)
        val target = intent.getStringExtra("userId")
        // With no session the login screen is started first; with no target id the screen just
        // closes. Both cases return before binding or adapters are created.
        if (id == null || target == null) {
            if (id == null) startActivity(Intent(this, AuthActivity::class.java))
            finish(); return
        }
        meId = id; userId = target

        // The content draws behind the system bars, so the insets listener below pads the top bar
        // and the list itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT

        binding = ActivityViewProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowCompat.getInsetsController(window, binding.root).isAppearanceLightStatusBars = false

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Example: a 24 px status bar at density 2 gives the top bar a top padding of 24 + 16
            // = 40 px; the list's bottom padding adds 24dp above the navigation bar.
            binding.topBar.setPadding(dp(12), bars.top + dp(8), dp(12), dp(8))
            binding.list.setPadding(0, 0, 0, bars.bottom + dp(24))
            insets
        }

        // Paint from the session snapshot if there is one, else from the intent
        // extras; then load.
        val snap = ProfileCache.get(target)
        // A snapshot replaces all extras, including rel and the counts, so the action buttons can
        // show before the relation request returns.
        if (snap != null) {
            profile = snap.profile
            friends = snap.friends
            postsTotal = snap.postsTotal
            rel = snap.rel
            videos = snap.videos
            // snap.posts is null when the snapshot was cached before posts loaded; postsLoaded
            // then stays false and the loading row shows.
            snap.posts?.let { posts = it; postsLoaded = true }
        } else profile = ProfileRepository.preview(
            PostsRepository.Author(
                target,
                intent.getStringExtra("name") ?: "",
                intent.getStringExtra("school") ?: "",
                null,
                intent.getStringExtra("cls") ?: "",
                intent.getStringExtra("department") ?: "",
                intent.getStringExtra("avatar"),
                intent.getStringExtra("initials") ?: "?",
                intent.getBooleanExtra("isSystem", false),
                intent.getBooleanExtra("creator", false),
            ),
        )
        // The title starts with the name but stays invisible until updateScrollFx raises its
        // alpha.
        binding.topTitle.text = profile?.name.orEmpty()

        setupList()

        binding.backBtn.setOnClickListener { finish() }
        binding.moreBtn.setOnClickListener { Ui.toast(this, "More options coming soon") }
        binding.refresh.setColorSchemeResources(R.color.accent)
        binding.refresh.setProgressBackgroundColorSchemeColor(0xFF1F1B2E.toInt())
        // A pull reruns the whole load; load clears the spinner only after every section has
        // ended.
        binding.refresh.setOnRefreshListener { load() }
        load()
    }

    override fun finish() {
        // Every close path that goes through finish, including onCreate's early exit and the back
        // button, plays the reverse of open's animation.
        super.finish()
        overridePendingTransition(R.anim.profile_enter_under, R.anim.profile_exit)
    }

    /**
     * Returning from another screen refreshes the posts; reloadPosts does nothing until profile,
     * me and the first post load are all present.
     */
    override fun onRestart() { super.onRestart(); reloadPosts() }

    private fun setupList() {
        // Each SingleAdapter gets a lambda that builds its view from the parent and a lambda that
        // renders it; the builders also store the live views (hb, ab, rewardsRoot) that the render
        // methods read.
        headerAdapter = SingleAdapter({ parent -> createHeader(parent) }) { renderHeader() }
        aboutAdapter = SingleAdapter({ parent ->
            ItemProfileAboutBinding.inflate(layoutInflater, parent, false).also { ab = it }.root
        }) { renderAbout() }
        rewardsAdapter = SingleAdapter({ parent ->
            LinearLayout(this@ViewProfileActivity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(dp(16), dp(4), dp(16), dp(8)); rewardsRoot = this
            }
        }) { renderRewards() }
        emptyAdapter = SingleAdapter({ parent ->
            ItemProfileEmptyBinding.inflate(layoutInflater, parent, false).root
        }) { }
        loadingAdapter = SingleAdapter({ parent ->
            ItemProfileLoadingBinding.inflate(layoutInflater, parent, false).root
        }) { }
        // Lambdas are passed instead of values, so the adapter reads the current meId and
        // following each time; the third lambda reports whether this is the viewer's own profile.
        postAdapter = PostAdapter({ meId }, { following }, { userId == meId }, callbacks)
        // Posts from the session snapshot show at once, before the load replaces them.
        if (postsLoaded) postAdapter.submitList(posts)
        // concat starts with only the header; applyBody appends the single body adapter.
        concat = ConcatAdapter(headerAdapter)
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = concat
        // With no item animator, body swaps and list resubmits replace rows without animation.
        binding.list.itemAnimator = null
        // Up to 10 off-screen rows are kept, so scrolling back rebinds fewer views.
        binding.list.setItemViewCacheSize(10)
        binding.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) { updateScrollFx() }
        })
        applyBody()
    }

    /** Fades the top bar in as the header scrolls away. */
    private fun updateScrollFx() {
        val lm = binding.list.layoutManager as? LinearLayoutManager ?: return
        val header = lm.findViewByPosition(0)
        // Example: with dp(150) = 300 px, a header top of -75 px gives 75/300 = 0.25. At the very
        // top t is 0. Once the header row has been recycled, findViewByPosition returns null and t
        // is 1.
        val t = if (header == null) 1f else (-header.top.toFloat() / dp(150)).coerceIn(0f, 1f)
        binding.topBarBg.alpha = t
        binding.topTitle.alpha = t
    }

    internal fun applyBody() {
        // The Posts tab picks between the loading, empty and post adapters, so applyBody must run
        // again whenever postsLoaded or posts changes the choice.
        val new: RecyclerView.Adapter<*> = when (tab) {
            TAB_ABOUT -> aboutAdapter
            TAB_REWARDS -> rewardsAdapter
            else -> when {
                !postsLoaded -> loadingAdapter
                posts.isEmpty() -> emptyAdapter
                else -> postAdapter
            }
        }
        // The identity check keeps repeated calls from removing and re-adding the same adapter,
        // which would rebind its rows.
        if (body === new) return
        body?.let { concat.removeAdapter(it) }
        concat.addAdapter(new)
        body = new
    }

    private fun setTab(t: Int) {
        if (tab == t) return
        tab = t
        applyBody()
        // The header is refreshed so the tab chips are restyled for the new tab.
        headerAdapter.refresh()
        val lm = binding.list.layoutManager as LinearLayoutManager
        // When the list is scrolled past the header, it is placed with its top 330dp above the
        // list instead of leaving the new body at an arbitrary scroll offset.
        if (lm.findFirstVisibleItemPosition() > 0) lm.scrollToPositionWithOffset(0, -dp(330))
        updateScrollFx()
    }

    // region header binding

    private fun createHeader(parent: ViewGroup): View {
        val b = ItemProfileHeaderBinding.inflate(layoutInflater, parent, false)
        hb = b
        // The click listeners below read profile and rel at click time, so later loads need no
        // rebinding.
        PostUi.circleClip(b.avatarWrap)
        b.coverWrap.setOnClickListener { openPhoto(profile?.coverUrl) }
        b.avatarWrap.setOnClickListener { openPhoto(profile?.avatarUrl) }
        b.tabPosts.setOnClickListener { setTab(TAB_POSTS) }
        b.tabAbout.setOnClickListener { setTab(TAB_ABOUT) }
        b.tabRewards.setOnClickListener { setTab(TAB_REWARDS) }
        b.primaryBtn.setOnClickListener { v -> onPrimary(v) }
        b.secondaryBtn.setOnClickListener { onSecondary() }
        return b.root
    }

    private fun renderHeader() {
        val b = hb ?: return
        val p = profile ?: return
        val own = userId == meId
        val isOfficial = p.isSystem

        // A preview profile with a blank name shows "Loading…" until the full profile arrives.
        b.name.text = p.name.ifBlank { "Loading…" }
        b.avatarText.text = p.initials

        if (p.avatarUrl != null) {
            b.avatarImage.visibility = View.VISIBLE
            // The tag holds the URL last requested, so a re-render with the same URL does not
            // reload or crossfade again; clearing the tag when the URL is null lets a later URL
            // load.
            if (b.avatarImage.tag != p.avatarUrl) {
                b.avatarImage.tag = p.avatarUrl
                b.avatarImage.load(p.avatarUrl) { crossfade(true) }
            }
        } else { b.avatarImage.visibility = View.GONE; b.avatarImage.tag = null }

        if (p.coverUrl != null) {
            b.coverImage.visibility = View.VISIBLE
            if (b.coverImage.tag != p.coverUrl) {
                b.coverImage.tag = p.coverUrl
                b.coverImage.load(p.coverUrl) { crossfade(true) }
            }
        } else { b.coverImage.visibility = View.GONE; b.coverImage.tag = null }

        // Official accounts show the OFFICIAL label.
        b.officialLabel.visibility = if (isOfficial) View.VISIBLE else View.GONE

        // Pills row: school, and class/department combined.
        var anyPill = false
        if (!isOfficial && p.school.isNotBlank()) {
            b.schoolPill.visibility = View.VISIBLE
            b.schoolPill.text = "🎓  ${p.school}"
            anyPill = true
        } else b.schoolPill.visibility = View.GONE
        val detail = listOf(
            if (p.schoolType == "graduated") "Graduated" else p.cls,
            p.department,
        ).filter { it.isNotBlank() && it != "Not set" }.joinToString(" · ")
        if (!isOfficial && detail.isNotBlank()) {
            b.classPill.visibility = View.VISIBLE
            b.classPill.text = "📖  $detail"
            anyPill = true
        } else b.classPill.visibility = View.GONE
        b.pillsScroll.visibility = if (anyPill) View.VISIBLE else View.GONE

        // Bio: hidden until the profile is complete; official text, own bio or placeholder.
        if (!p.complete) b.bio.visibility = View.GONE
        else if (isOfficial) {
            b.bio.visibility = View.VISIBLE; b.bio.setTextColor(Color.parseColor("#DCD0F5"))
            b.bio.text = "“${p.bio ?: "Helping students stay informed, motivated, and connected every day."}”"
        } else when {
            !p.bio.isNullOrBlank() -> {
                b.bio.visibility = View.VISIBLE; b.bio.setTextColor(Color.parseColor("#DCD0F5"))
                b.bio.text = "“${p.bio}”"
            }
            else -> {
                b.bio.visibility = View.VISIBLE; b.bio.setTextColor(Color.parseColor("#666666"))
                b.bio.text = "No bio yet"
            }
        }

        // Online dot: seen within the last five minutes.
        val seen = p.lastSeen?.let { Ui.parseIso(it) } ?: 0L
        b.onlineDot.visibility = if (!isOfficial && seen > 0 && System.currentTimeMillis() - seen <= 300_000) View.VISIBLE else View.GONE

        // Stats — official accounts show only Posts.
        b.friendsNum.text = friends?.toString() ?: "–"
        // postsTotal wins when known; otherwise the loaded list size is used, otherwise "–".
        // Example: postsTotal null with 7 posts loaded shows "7".
        b.postsNum.text = (postsTotal ?: if (postsLoaded) posts.size else null)?.toString() ?: "–"
        b.friendsCell.visibility = if (isOfficial) View.GONE else View.VISIBLE
        b.statsDivider.visibility = if (isOfficial) View.GONE else View.VISIBLE

        renderActions(b, p, own)

        // Tabs row — hidden for official accounts.
        b.tabs.visibility = if (isOfficial) View.GONE else View.VISIBLE
        styleTab(b.tabPosts, tab == TAB_POSTS)
        styleTab(b.tabAbout, tab == TAB_ABOUT)
        styleTab(b.tabRewards, tab == TAB_REWARDS)
    }

    private fun renderActions(b: ItemProfileHeaderBinding, p: ProfileRepository.Profile, own: Boolean) {
        // The viewer's own profile and official accounts hide the whole action row.
        if (own || p.isSystem) { b.actions.visibility = View.GONE; return }
        b.actions.visibility = View.VISIBLE
        val r = rel
        // rel not yet resolved → hide both buttons.
        if (r == null) { b.primaryBtn.visibility = View.GONE; b.secondaryBtn.visibility = View.GONE; return }

        b.primaryBtn.visibility = View.VISIBLE
        when (r) {
            ProfileRepository.Rel.FRIENDS -> {
                b.primaryBtn.text = "💬  Message"; b.primaryBtn.alpha = 1f
                b.secondaryBtn.visibility = View.GONE
                return
            }
            // WAITING_PENDING counts as requested here and as message sent below, since connect
            // sets it when a message was already waiting.
            ProfileRepository.Rel.PENDING, ProfileRepository.Rel.WAITING_PENDING -> {
                b.primaryBtn.text = "✓  Requested"; b.primaryBtn.alpha = 0.55f
            }
            else -> { b.primaryBtn.text = "＋  Connect"; b.primaryBtn.alpha = 1f }
        }
        // Secondary: one message for non-friends, muted once it has been sent.
        b.secondaryBtn.visibility = View.VISIBLE
        when (r) {
            ProfileRepository.Rel.WAITING, ProfileRepository.Rel.WAITING_PENDING -> {
                b.secondaryTitle.text = "Message sent"
                b.secondarySub.text = "Waiting for a reply"
                b.secondaryBtn.alpha = 0.5f
            }
            else -> {
                b.secondaryTitle.text = "Send one message"
                b.secondarySub.text = "Send a single message. They'll get it in Chat Requests."
                b.secondaryBtn.alpha = 1f
            }
        }
    }

    /** Opens an avatar or cover image in the media preview. */
    private fun openPhoto(url: String?) {
        // A null or blank URL, such as a profile with no cover, makes the tap do nothing.
        if (url.isNullOrBlank()) return
        startActivity(Intent(this, MediaPreviewActivity::class.java)
            .putExtra("items", Media.toJson(listOf(MediaItem(url, "image"))))
            .putExtra("index", 0))
    }

    // endregion

    // region about panel

    private fun renderAbout() {
        val b = ab ?: return
        val p = profile ?: return
        b.rowSchoolValue.text = p.school.ifBlank { "Not set" }
        // A graduated profile hides the department group and shows a Status row in place of the
        // class row.
        if (p.schoolType == "graduated") {
            b.rowClassLabel.text = "Status"
            b.rowClassValue.text = "Graduated"
            b.rowDeptGroup.visibility = View.GONE
        } else {
            // The class label comes from classWord and depends on the country and school type.
            b.rowClassLabel.text = PostsRepository.classWord(p.country, p.schoolType)
            b.rowClassValue.text = p.cls.ifBlank { "Not set" }
            b.rowDeptGroup.visibility = View.VISIBLE
            b.rowDeptLabel.text = if (p.schoolType == "university") "Course" else "Department"
            b.rowDeptValue.text = p.department.ifBlank { "Not set" }
        }
        val joined = p.createdAt?.let { Ui.parseIso(it) } ?: 0L
        // A missing or unparsable creation time shows "Unknown"; otherwise the month name and year
        // are formatted in the device locale.
        b.rowJoinedValue.text = if (joined > 0) SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(Date(joined)) else "Unknown"
    }

    // endregion

    // region rewards

    private fun renderRewards() {
        val root = rewardsRoot ?: return
        val p = profile ?: return
        // An unknown friends count is passed as 0.
        ProfileRewards.build(root, p, friends ?: 0, videos)
    }

    // endregion

    // region data loading

    /** Runs [block]; an expired session routes to login, other errors toast at
     *  most once per load. */
    internal suspend fun guard(fallback: String, block: suspend () -> Unit) {
        // Exceptions are caught here, so a failing section never fails the supervisorScope and the
        // code after it in load still runs.
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a cancelled load stops its sections instead of being
            // reported as an error.
            throw e
        } catch (e: Exception) {
            // An expired session is handed to Ui, which routes to login, and no toast is shown.
            if (Ui.handleSessionExpired(this, e)) return
            if (!errorShown) {
                errorShown = true
                Ui.toast(this, e.message ?: fallback)
            }
        }
    }

    private fun load() {
        // Cancelling the previous job also cancels its async children, and guard lets their
        // cancellation through.
        loadJob?.cancel()
        errorShown = false
        loadJob = lifecycleScope.launch {
            // Each section guards its own load, so a failure in one still lets the others finish and
            // update the header.
            supervisorScope {
                // The viewed profile and me are fetched once; the sections below share them.
                val profileD = async { ProfileRepository.loadProfile(this@ViewProfileActivity, userId) }
                val meD = async { PostsRepository.loadMe(this@ViewProfileActivity) }
                val header = async { loadProfile(profileD) }
                val friendsCount = async { loadFriends() }
                val relation = async { loadRelationship() }
                val videoCount = async { loadVideos() }
                val postList = async {
                    guard("Could not load posts") {
                        // A null profile skips the posts, leaving postsLoaded false and the
                        // loading row shown.
                        val p = profileD.await() ?: return@guard
                        val m = meD.await()
                        me = m
                        loadPostsAndRefresh(m, p)
                        // postsLoaded is set only after loadPostsAndRefresh returns, so applyBody
                        // switches from the loading row to the empty row or the posts only on
                        // success.
                        postsLoaded = true
                        applyBody()
                    }
                }
                // Awaiting every child keeps the scope open until all have ended, so the spinner
                // stops and the snapshot is cached only after the last section.
                header.await(); friendsCount.await(); relation.await(); videoCount.await(); postList.await()
            }
            // Reached after all children end, failed or not, because guard swallows their errors;
            // so the spinner always stops.
            binding.refresh.isRefreshing = false
            // The snapshot saved here lets the next open of this profile in the session paint
            // without waiting for the network.
            cacheNow()
        }
    }

    /** Stores a snapshot in the session cache once the profile is complete. */
    internal fun cacheNow() {
        val p = profile ?: return
        // Preview profiles are not cached, so an incomplete snapshot never replaces the fuller
        // paint from a later load.
        if (!p.complete) return
        ProfileCache.put(userId, ProfileCache.Snap(
            p, friends, postsTotal, if (postsLoaded) posts else null,
            rel, videos,
        ))
    }

    /** Refreshes the posts on restart once they have been loaded. */
    private fun reloadPosts() {
        // me is set only by load's post section or by doRepost, so reloadPosts is a no-op before
        // either has run.
        val p = profile ?: return
        val m = me ?: return
        if (!postsLoaded) return
        lifecycleScope.launch {
            guard("Could not refresh posts") { loadPostsAndRefresh(m, p) }
        }
    }

    // endregion

    // region actions

    internal fun isDuplicate(e: Exception): Boolean {
        // A null message becomes an empty string, which matches neither check, so the result is
        // false. The word check ignores case.
        val m = e.message ?: ""
        return m.contains("duplicate", true) || m.contains("23505")
    }

    /** Primary button — Message / Connect. */
    private fun onPrimary(v: View) {
        // A null rel does nothing; PENDING and WAITING_PENDING fall to the empty branch, so
        // further taps do not resend a request.
        when (rel ?: return) {
            ProfileRepository.Rel.FRIENDS -> openChat()
            ProfileRepository.Rel.NONE, ProfileRepository.Rel.WAITING -> connect(v)
            else -> {}
        }
    }

    /** Secondary button — opens the one-message composer for NONE and PENDING. */
    private fun onSecondary() {
        val p = profile ?: return
        // The official check comes before the relation check, so taps on an official account
        // always toast instead of being ignored.
        if (p.isSystem) { Ui.toast(this, "This is an official Velrotra account and cannot be messaged"); return }
        if (rel == ProfileRepository.Rel.NONE || rel == ProfileRepository.Rel.PENDING) openCompose()
    }

    private fun openChat() {
        val p = profile ?: return
        if (p.isSystem) { Ui.toast(this, "This is an official Velrotra account and cannot be messaged"); return }
        // lastSeen is passed along so the chat can show presence without fetching it again.
        startActivity(Intent(this, ChatActivity::class.java)
            .putExtra("id", p.id).putExtra("name", p.name)
            .putExtra("initials", p.initials).putExtra("lastSeen", p.lastSeen))
    }

    private fun connect(v: View) {
        val p = profile ?: return
        if (p.isSystem) { Ui.toast(this, "This is an official Velrotra account and cannot be connected with"); return }
        val prev = rel                           // optimistic; rolled back on failure
        // Example: a prev of WAITING becomes WAITING_PENDING, and NONE or anything else becomes
        // PENDING; the header refresh shows "Requested" before the request leaves.
        rel = if (prev == ProfileRepository.Rel.WAITING) ProfileRepository.Rel.WAITING_PENDING
        else ProfileRepository.Rel.PENDING
        PostUi.pop(v)
        headerAdapter.refresh()
        lifecycleScope.launch {
            try {
                ProfileRepository.sendConnect(this@ViewProfileActivity, p.id)
                Ui.toast(this@ViewProfileActivity, "Request sent to ${p.name}!")
                // The cached snapshot takes the new rel, so reopening the profile keeps the button
                // as requested.
                cacheNow()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // A duplicate error keeps the optimistic state, since a request already exists on
                // the server.
                if (isDuplicate(e)) return@launch          // already requested
                // On any other failure the previous rel and header are restored.
                rel = prev
                headerAdapter.refresh()
                if (!Ui.handleSessionExpired(this@ViewProfileActivity, e)) Ui.toast(this@ViewProfileActivity, "Failed to send request")
            }
        }
    }

    private fun openCompose() {
        val p = profile ?: return
        val dialog = BottomSheetDialog(this)
        val sheet = SheetComposeMessageBinding.inflate(LayoutInflater.from(this))
        dialog.setContentView(sheet.root)
        // ADJUST_RESIZE resizes the dialog window for the keyboard, so the input stays above it.
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dialog.setOnShowListener {
            // Transparent sheet container; the compose card draws its own background.
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                ?.setBackgroundColor(Color.TRANSPARENT)
            // Focus the input and show the keyboard on open.
            sheet.composeInput.requestFocus()
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(sheet.composeInput, InputMethodManager.SHOW_IMPLICIT)
        }
        sheet.composeCancel.setOnClickListener { dialog.dismiss() }
        sheet.composeSend.setOnClickListener { v ->
            val text = sheet.composeInput.text?.toString()?.trim().orEmpty()
            // Empty or whitespace-only text toasts and leaves the button enabled.
            if (text.isEmpty()) { Ui.toast(this, "Write something first"); return@setOnClickListener }
            // Disable and dim the button while sending.
            v.isEnabled = false
            v.alpha = 0.5f
            lifecycleScope.launch { sendMessage(p, text, dialog, v) }
        }
        dialog.show()
    }

    // endregion

    // region post interactions

    private val callbacks = object : PostAdapter.Callbacks {
        // Like, save and follow change the local state and the list first, then launch the task;
        // they do nothing until me has loaded.
        override fun onFollow(author: PostsRepository.Author) {
            val m = me ?: return
            val was = author.id in following
            if (was) following.remove(author.id) else following.add(author.id)
            // All rows are rebound because the follow state can appear on every post by the same
            // author.
            postAdapter.notifyItemRangeChanged(0, postAdapter.itemCount)
            lifecycleScope.launch { FollowTask(this@ViewProfileActivity, m, author, was).run() }
        }
        override fun onLike(post: PostsRepository.Post) {
            val m = me ?: return
            // The new state is the opposite of the post's current flag, applied through updatePost
            // as an extension on the post.
            val liked = !post.likedByMe
            updatePost(post.id, LikeCountUpdate(liked))
            lifecycleScope.launch { ViewProfileLikeTask(this@ViewProfileActivity, m, post, liked).run() }
        }
        override fun onSave(post: PostsRepository.Post) {
            val m = me ?: return
            val saved = !post.savedByMe
            updatePost(post.id, SaveCountUpdate(saved))
            lifecycleScope.launch { ViewProfileSaveTask(this@ViewProfileActivity, m, post, saved).run() }
        }
        override fun onComments(post: PostsRepository.Post) {
            startActivity(Intent(this@ViewProfileActivity, CommentsActivity::class.java)
                .putExtra("postId", post.id).putExtra("postOwnerId", post.userId)
                .putExtra("postAnonymous", post.anonymous)
                .putExtra("postPreview", post.content).putExtra("count", post.commentCount))
        }
        override fun onAuthor(userId: String) { }
        override fun onMenu(post: PostsRepository.Post) = showMenu(post)
        override fun onMedia(items: List<MediaItem>, index: Int) =
            startActivity(Intent(this@ViewProfileActivity, MediaPreviewActivity::class.java)
                .putExtra("items", Media.toJson(items)).putExtra("index", index))
        override fun onSeen(post: PostsRepository.Post) {
            // The viewer's own posts are never reported, and each other post at most once per
            // activity instance.
            if (post.userId == meId) return
            if (!viewedThisSession.add(post.id)) return
            lifecycleScope.launch { SeenTask(this@ViewProfileActivity, post).run() }
        }
    }

    /** Applies [change] to the post with [postId], resubmits the list and
     *  refreshes the session cache. */
    internal fun updatePost(postId: String, change: PostsRepository.Post.() -> PostsRepository.Post) {
        // map builds a new list, so submitList always receives a fresh instance; an unknown postId
        // leaves the contents unchanged.
        posts = posts.map { if (it.id == postId) it.change() else it }
        postAdapter.submitList(posts)
        cacheNow()
    }

    private fun showMenu(post: PostsRepository.Post) {
        val own = post.userId == meId
        val dialog = BottomSheetDialog(this)
        val sheet = SheetPostActionsBinding.inflate(LayoutInflater.from(this))
        dialog.setContentView(sheet.root)
        // Report is hidden for the viewer's own posts and official authors, and Delete shows only
        // for the viewer's own posts; Repost is always offered.
        sheet.actReport.visibility = if (own || post.author.isSystem) View.GONE else View.VISIBLE
        sheet.actDelete.visibility = if (own) View.VISIBLE else View.GONE
        sheet.actRepost.setOnClickListener { dialog.dismiss(); confirmRepost(post) }
        sheet.actReport.setOnClickListener { dialog.dismiss(); pickReason(post) }
        sheet.actDelete.setOnClickListener { dialog.dismiss(); confirmDelete(post) }
        dialog.show()
    }

    private fun confirmRepost(post: PostsRepository.Post) {
        // Example: "Hello\nworld" becomes "Hello world"; the text is cut to 60 characters before
        // trimming, and blank content shows "this post".
        val words = post.content.replace("\n", " ").take(60).trim().ifEmpty { "this post" }
        AlertDialog.Builder(this)
            .setMessage("Repost \"$words\"?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Repost") { _, _ -> doRepost(post) }
            .show()
    }

    private fun doRepost(post: PostsRepository.Post) {
        lifecycleScope.launch {
            try {
                // me is fetched again here, so the posting restriction is checked against current
                // data rather than the copy from load.
                val m = PostsRepository.loadMe(this@ViewProfileActivity).also { me = it }
                if (m.postingRestricted) {
                    Ui.toast(this@ViewProfileActivity, "Posting has been temporarily disabled by an admin.")
                    return@launch
                }
                PostsRepository.repost(this@ViewProfileActivity, m, post)
                Ui.toast(this@ViewProfileActivity, "Reposted successfully")
                // Posts are reloaded only on the viewer's own profile, the one list a repost of
                // theirs could appear in.
                if (userId == meId) reloadPosts()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                val msg = e.message ?: ""
                // These message markers show the admin-restriction toast instead of the raw error.
                if (msg.contains("42501") || msg.contains("row-level security", true)) {
                    Ui.toast(this@ViewProfileActivity, "Posting has been temporarily disabled by an admin.")
                } else if (msg.contains("RATE_LIMIT:")) {
                    // Example: "RATE_LIMIT: Try again later" toasts "Try again later".
                    Ui.toast(this@ViewProfileActivity, msg.substringAfter("RATE_LIMIT:").trim())
                } else if (!Ui.handleSessionExpired(this@ViewProfileActivity, e))
                    Ui.toast(this@ViewProfileActivity, msg.ifEmpty { "Repost failed" })
            }
        }
    }

    private fun pickReason(post: PostsRepository.Post) {
        val reasons = arrayOf(
            "Abusive content", "Sexual content", "Threat/Bullying",
            "Fake information", "Spam", "Inappropriate media", "Something else…",
        )
        AlertDialog.Builder(this)
            .setTitle("Report this post")
            .setItems(reasons) { _, which ->
                if (which == reasons.lastIndex) askReasonText(post) else submitReport(post, reasons[which])
            }
            .show()
    }

    private fun askReasonText(post: PostsRepository.Post) {
        val input = EditText(this).apply {
            hint = "Type your reason here..."
            setPadding(dp(20), dp(14), dp(20), dp(14))
            gravity = Gravity.TOP
        }
        AlertDialog.Builder(this)
            .setTitle("Why are you reporting this?")
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Submit") { _, _ ->
                val text = input.text?.toString()?.trim().orEmpty()
                // An empty typed reason closes the dialog with a toast and sends no report.
                if (text.isEmpty()) Ui.toast(this, "Please write or select a reason")
                else submitReport(post, text)
            }
            .show()
    }

    private fun submitReport(post: PostsRepository.Post, reason: String) {
        lifecycleScope.launch {
            try {
                PostsRepository.reportPost(this@ViewProfileActivity, post, reason)
                Ui.toast(this@ViewProfileActivity, "Report submitted. Thank you!")
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // The server's message is preferred over the generic text when present.
                if (!Ui.handleSessionExpired(this@ViewProfileActivity, e)) Ui.toast(this@ViewProfileActivity, e.message ?: "Report failed. Please try again.")
            }
        }
    }

    private fun confirmDelete(post: PostsRepository.Post) {
        // Without me the confirmation never opens, so tapping Delete does nothing until load has
        // set it.
        val m = me ?: return
        AlertDialog.Builder(this)
            .setMessage("Delete this post permanently? This cannot be undone.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ -> lifecycleScope.launch { DeleteTask(this@ViewProfileActivity, m, post).run() } }
            .show()
    }

    // endregion
}
