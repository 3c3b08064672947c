/*
 * Keeps the people tab's state and turns it into adapter rows. people, badges, links and incoming
 * hold the data, seeded from the companion's mem copies. rescore sorts people into ranked by
 * school, and recompute builds the rows from ranked and incoming, filtered by the search text and
 * the campus toggle. onViewCreated paints from those copies, fills gaps from a disk cache, calls
 * load (which runs loadJobs under supervisorScope) and subscribes to chat_requests changes. Card
 * actions call EveryoneRepository, update the state and call recompute. Work that can finish after
 * the view is gone checks _binding first.
 */
package com.velrotra.app

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import coil.load
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrotra.app.EveryoneRepository.Incoming
import com.velrotra.app.EveryoneRepository.Person
import com.velrotra.app.databinding.FragmentEveryoneBinding
import com.velrotra.app.databinding.SheetSayhiBinding
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

/**
 * The Everyone tab: people discovery. A hero row, the incoming chat requests (accept / decline),
 * then a two-column grid of people cards (connect, message, profile). Search, a "my campus"
 * filter and the schools directory sit in the top bar. A first message goes through the say-hi
 * sheet; realtime chat_requests changes refresh the requests.
 */
class EveryoneFragment : Fragment() {

    /** Valid only between onCreateView and onDestroyView; code that may run later checks it. */
    internal var _binding: FragmentEveryoneBinding? = null
    /**
     * Throws once the view is destroyed, so it must be used only while the view exists.
     */
    private val binding get() = _binding!!
    /**
     * requireActivity throws if the fragment is detached.
     */
    internal val act: FragmentActivity get() = requireActivity()

    // State, seeded from the in-memory copies so a re-created view paints at once.
    internal var people: List<Person> = memPeople ?: emptyList()
    /** True once the people list came from the server in this view's life. */
    internal var usersLoaded = false
    /**
     * Holds badges by person id; recompute attaches them to copies of the cards.
     */
    internal var badges: Map<String, List<EveryoneRepository.Badge>> = memBadges ?: emptyMap()
    /**
     * Holds request status by person id ("sent" or "accepted") plus the set of ids already chatted
     * with. It is replaced whole, never changed in place.
     */
    internal var links: EveryoneRepository.Links = memLinks ?: EveryoneRepository.Links(emptyMap(), emptySet())
    internal var incoming: List<Incoming> = memIncoming ?: emptyList()

    /** The signed-in user's profile; its school ranks and labels the cards. */
    private var me: ProfileRepository.Profile? = null
    /** [people] in display order, set by [rescore]. */
    private var ranked: List<Person> = emptyList()
    /**
     * Not saved, so a new view starts on everyone.
     */
    private var campusOnly = false
    /**
     * Reset by each load and set by guard after its one toast.
     */
    private var errorShown = false
    /**
     * Held so that load can cancel an earlier run.
     */
    private var loadJob: Job? = null
    /**
     * Opened in onViewCreated and closed in onDestroyView.
     */
    private var realtimeSub: SupabaseRealtime.Subscription? = null
    private lateinit var adapter: EveryoneAdapter

    companion object {
        // Kept across fragment re-creation, so the tab paints at once when it comes back.
        var memPeople: List<Person>? = null
        var memBadges: Map<String, List<EveryoneRepository.Badge>>? = null
        var memLinks: EveryoneRepository.Links? = null
        var memIncoming: List<Incoming>? = null

        /** Placeholder cards shown while the first people list loads. */
        private const val SKELETONS = 6
        /** A person who joined within this many days gets the NEW tag. */
        private const val NEW_DAYS = 7
    }

    private val callbacks = object : EveryoneAdapter.Callbacks {
        override fun onOpenProfile(p: Person) = ViewProfileActivity.open(act, p.id, p.toAuthor())
        override fun onConnect(p: Person, v: View) = connect(p, v)
        // A first message goes through the say-hi sheet; an existing conversation opens directly.
        override fun onMessage(p: Person) = if (p.id in links.chatted) startChat(p) else openSayHi(p)
        override fun onAccept(inc: Incoming, v: View) = accept(inc, v)
        override fun onDecline(inc: Incoming) = decline(inc)
        override fun onAvatar(p: Person) = previewAvatar(p)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentEveryoneBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // The subscription belongs to the view; the next onViewCreated opens a new one.
        realtimeSub?.close(); realtimeSub = null
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The school is read on each call, so the cards pick up a profile that loads later.
        adapter = EveryoneAdapter(callbacks) { me?.school ?: "" }
        binding.list.layoutManager = GridLayoutManager(requireContext(), 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Each row's span, out of two columns, comes from the adapter.
                override fun getSpanSize(position: Int) = adapter.spanFor(position)
            }
        }
        binding.list.adapter = adapter

        binding.refresh.setColorSchemeResources(R.color.accent)
        binding.refresh.setProgressBackgroundColorSchemeColor(0xFF1F1B2E.toInt())
        // Pull-to-refresh runs a full load, which cancels any load already running.
        binding.refresh.setOnRefreshListener { load() }

        binding.searchBtn.setOnClickListener { showSearch(true) }
        binding.searchClose.setOnClickListener { showSearch(false) }
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit re-filters the rows, as the campus toggle does.
            override fun afterTextChanged(s: Editable?) = recompute()
        })
        binding.campusBtn.setOnClickListener { toggleCampus() }
        binding.schoolsBtn.setOnClickListener { openSchools() }
        styleCampus()

        // Paints from the mem copies. With none, people is empty and usersLoaded is false, so six
        // skeleton cards show.
        rescore(); recompute()

        val ctx = requireContext()
        // Without a signed-in user, nothing loads and no realtime subscription is made.
        val uid = SessionStore.userId(ctx) ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // No memory copy: the disk cache paints the cards while the fresh load runs.
            if (memPeople == null) {
                val cached = withContext(Dispatchers.IO) { restoreCachedPeople(ctx, uid) }
                // The view may be gone after the disk read.
                if (_binding == null) return@launch
                // Applied only if nothing has filled people yet, so a faster server load is not
                // overwritten.
                if (cached != null && people.isEmpty()) { people = cached; rescore(); recompute() }
            }
        }
        // Starts at once, alongside the cache read.
        load()

        // New, accepted or removed chat requests refresh the requests and the card states.
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed token fetch skips realtime silently, but cancellation still propagates.
            val token = try { SessionStore.freshAccessToken(ctx) } catch (e: Exception) {
                if (e is CancellationException) throw e
                null
            } ?: return@launch
            // Checked after the suspending fetch and before subscribing.
            if (_binding == null) return@launch
            SupabaseRealtime.connect(token)
            realtimeSub = SupabaseRealtime.onTable("chat_requests") { onRealtimeEvent(it) }
        }
    }

    // ── Loading ─────────────────────────────────────────────────────────────

    /** Runs [block]; failures other than cancellation end in at most one toast per load. */
    internal suspend fun guard(fallback: String, block: suspend () -> Unit) {
        try { block() }
        catch (e: Exception) {
            if (e is CancellationException) throw e
            // A failure that arrives after the view is gone is dropped.
            if (_binding == null) return
            if (Ui.handleSessionExpired(act, e)) return
            // IOExceptions show no toast.
            if (e is IOException) return
            // Otherwise a toast shows only when the device is online and none has shown since load
            // last reset errorShown.
            if (Net.isOnline(act) && !errorShown) { errorShown = true; Ui.toast(act, Net.message(e, fallback)) }
        }
    }

    /** Reloads everything; an earlier load still running is cancelled first. */
    private fun load() {
        val ctx = requireContext()
        val uid = SessionStore.userId(ctx) ?: return
        // Cancelling first keeps two loads from writing the state in turns.
        loadJob?.cancel()
        errorShown = false
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            // supervisorScope returns once every consumer has finished, successfully or not.
            supervisorScope { loadJobs(this, ctx, uid) }
            // Stops the pull-to-refresh spinner after every load, failed parts included; the null
            // check covers a view that is already gone.
            _binding?.refresh?.isRefreshing = false
        }
    }

    internal suspend fun applyProfile(profileD: Deferred<ProfileRepository.Profile?>) {
        // Awaiting here rethrows a failed profile load. A null profile leaves me null, so nobody
        // counts as same-school.
        me = profileD.await()
        rescore(); recompute()
    }

    internal suspend fun storeIncomingRequests(incD: Deferred<List<Incoming>>) {
        incoming = incD.await()
        // Mirrored so that a re-created view shows the same requests.
        memIncoming = incoming
        recompute()
    }

    /**
     * Does nothing once the view is gone.
     */
    internal fun refreshRequests() {
        if (_binding == null) return
        // The activity is captured now, while the view is known to exist.
        val ctx = act
        viewLifecycleOwner.lifecycleScope.launch { refreshRequestsLoad(ctx) }
    }

    // ── Rows ────────────────────────────────────────────────────────────────

    private fun sameSchool(p: Person): Boolean {
        val mine = me?.school ?: ""
        // A blank own school matches nobody, so the campus filter then shows the Empty row.
        return mine.isNotBlank() && p.school == mine
    }

    /** Orders [people]: those from my school first, otherwise newest first as loaded. */
    internal fun rescore() {
        // sortedByDescending on a Boolean puts true first and is stable: [A other, B mine, C
        // other] becomes [B, A, C].
        ranked = people.sortedByDescending { sameSchool(it) }
    }

    // 0 = Connect, 1 = request sent, 2 = connected, 3 = no button (official accounts).
    private fun statusOf(p: Person): Int = when {
        // Official wins over any link, and an accepted request or any chat counts as connected.
        p.isSystem -> 3
        links.status[p.id] == "accepted" || p.id in links.chatted -> 2
        links.status[p.id] == "sent" -> 1
        else -> 0
    }

    /** Official accounts, else the person's school type (parse reads a missing one as secondary). */
    private fun tagOf(p: Person): ETag = when {
        p.isSystem -> ETag("Official", "#338C36FF", "#D6C2FF")
        p.schoolType == "graduated" -> ETag("Graduated", "#26FFFFFF", "#D6C2FF")
        // Any other school type, including none, shows Secondary.
        p.schoolType == "university" -> ETag("University", "#26FFFFFF", "#D6C2FF")
        else -> ETag("Secondary", "#26FFFFFF", "#D6C2FF")
    }

    private fun isNew(p: Person): Boolean {
        // A missing createdAt reads as 0 and is never new.
        val at = p.createdAt?.let { Ui.parseIso(it) } ?: 0L
        // Seven days is 604,800,000 ms. Someone who joined 3 days ago (259,200,000 ms) is tagged
        // NEW.
        return at > 0 && System.currentTimeMillis() - at < NEW_DAYS * 86_400_000L
    }

    /**
     * An empty query matches everyone; otherwise it is a substring of name, school, department or
     * class, so "eng" matches department "Engineering".
     */
    private fun matches(p: Person, q: String): Boolean =
        q.isEmpty() || listOf(p.name, p.school, p.department, p.cls).any { it.lowercase().contains(q) }

    /** Rebuilds the rows: hero, requests, then the cards (skeletons while loading, or empty). */
    internal fun recompute() {
        val b = _binding ?: return
        // Search ignores case because the query is trimmed and lowercased once here.
        val q = b.searchInput.text?.toString()?.trim()?.lowercase() ?: ""
        val rows = ArrayList<ERow>()
        rows.add(ERow.Hero)
        if (incoming.isNotEmpty()) {
            rows.add(ERow.ReqHeader(incoming.size))
            incoming.forEach { rows.add(ERow.Req(it)) }
        }
        // The campus filter and the search apply together.
        val shown = ranked.filter { (!campusOnly || sameSchool(it)) && matches(it, q) }
        when {
            // Each card gets a copy of the person with its badges, and ranked is left as it is.
            shown.isNotEmpty() -> shown.forEach { p ->
                rows.add(ERow.UserCard(p.copy(badges = badges[p.id] ?: emptyList()), statusOf(p), tagOf(p), isNew(p)))
            }
            // Before the first server list, with nothing cached, six skeletons show. After it, or
            // when the filters hide everyone, the Empty row shows.
            !usersLoaded && people.isEmpty() -> repeat(SKELETONS) { rows.add(ERow.Skeleton(it)) }
            else -> rows.add(ERow.Empty)
        }
        // The hero row is always first, and the requests section appears only when there are
        // incoming requests.
        adapter.submitList(rows)
    }

    // ── Top bar ─────────────────────────────────────────────────────────────

    private fun showSearch(show: Boolean) {
        val b = _binding ?: return
        b.searchBar.visibility = if (show) View.VISIBLE else View.GONE
        b.titleRow.visibility = if (show) View.GONE else View.VISIBLE
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Showing focuses the field and asks for the keyboard.
        if (show) {
            b.searchInput.requestFocus()
            imm.showSoftInput(b.searchInput, InputMethodManager.SHOW_IMPLICIT)
        } else {
            // Clearing the text fires the watcher, so closing search restores the full list.
            b.searchInput.setText("")
            imm.hideSoftInputFromWindow(b.searchInput.windowToken, 0)
        }
    }

    private fun toggleCampus() {
        campusOnly = !campusOnly
        styleCampus(); recompute()
    }

    private fun styleCampus() {
        val b = _binding ?: return
        b.campusBtn.text = if (campusOnly) "🎓 My campus" else "🌍 Everyone"
        b.campusBtn.setBackgroundResource(if (campusOnly) R.drawable.chip_bg_active else R.drawable.chip_bg)
    }

    // ── Card actions ────────────────────────────────────────────────────────

    private fun connect(p: Person, v: View) {
        // Disabled so a second tap sends nothing. It is re-enabled only on failure, because
        // recompute rebuilds the row on success.
        v.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A request that already exists (unique violation) counts as sent, as on the profile screen.
                try { EveryoneRepository.sendRequest(act, p.id) }
                catch (e: Exception) { if (!(e.message ?: "").let { it.contains("duplicate", true) || "23505" in it }) throw e }
                // The new status shows right away and is kept in memLinks.
                links = EveryoneRepository.Links(links.status + (p.id to "sent"), links.chatted)
                memLinks = links
                recompute()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                v.isEnabled = true
                if (!Ui.handleSessionExpired(act, e)) Ui.toast(act, Net.message(e, "Couldn't send the request. Try again."))
            }
        }
    }

    private fun accept(inc: Incoming, v: View) {
        // v must be a TextView, and it shows … until the call ends.
        v.isEnabled = false; (v as TextView).text = "…"
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                EveryoneRepository.accept(act, inc.reqId)
                // The request leaves the list, and its sender shows as connected.
                incoming = incoming.filter { it.reqId != inc.reqId }
                memIncoming = incoming
                links = EveryoneRepository.Links(links.status + (inc.sender.id to "accepted"), links.chatted)
                memLinks = links
                recompute()
                Ui.toast(act, "You're now connected with ${inc.sender.name}")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                v.isEnabled = true; v.text = "Accept"
                // Restores the button text that the loading state replaced.
                if (!Ui.handleSessionExpired(act, e)) Ui.toast(act, Net.message(e, "Couldn't accept. Try again."))
            }
        }
    }

    private fun decline(inc: Incoming) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                EveryoneRepository.decline(act, inc.reqId)
                // On success, the request simply leaves the list and memIncoming.
                incoming = incoming.filter { it.reqId != inc.reqId }
                memIncoming = incoming
                recompute()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (!Ui.handleSessionExpired(act, e)) Ui.toast(act, Net.message(e, "Couldn't decline. Try again."))
            }
        }
    }

    /** Shows the person's photo, only when they allow their profile photo to be viewed. */
    private fun previewAvatar(p: Person) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val info = EveryoneRepository.avatarInfo(act, p.id)
                val url = info?.second
                // Only an explicit false counts as private; a null info or a null URL does
                // nothing.
                if (info?.first == false) Ui.toast(act, "${p.name}'s photo is private")
                else if (url != null) {
                    // Opens a one-item preview list at index 0.
                    startActivity(Intent(act, MediaPreviewActivity::class.java)
                        .putExtra("items", Media.toJson(listOf(MediaItem(url, "image"))))
                        .putExtra("index", 0))
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (!Ui.handleSessionExpired(act, e)) Ui.toast(act, Net.message(e, "Couldn't open the photo."))
            }
        }
    }

    internal fun startChat(p: Person) {
        startActivity(Intent(act, ChatActivity::class.java)
            .putExtra("id", p.id).putExtra("name", p.name).putExtra("initials", p.initials)
            .putExtra("lastSeen", p.lastSeen).putExtra("avatarUrl", p.avatarUrl))
    }

    /** The say-hi sheet: a quick prompt or a typed opening message, or skip straight to the chat. */
    private fun openSayHi(p: Person) {
        // A new sheet and binding are made for each tap, so nothing is kept between openings.
        val sb = SheetSayhiBinding.inflate(layoutInflater)
        val sheet = BottomSheetDialog(act)
        sheet.setContentView(sb.root)
        PostUi.circleClip(sb.avatarWrap)
        PostUi.bindAvatar(sb.avatarText, sb.avatarImage, p.toAuthor())
        sb.sub.text = "Say hi to ${p.name}"
        // A prompt fills the message box, so it can still be edited before sending.
        for (q in listOf(sb.q1, sb.q2, sb.q3, sb.q4)) q.setOnClickListener {
            // Moves the cursor to the end of the prompt.
            sb.input.setText(q.text); sb.input.setSelection(sb.input.length())
        }
        // Shared with sendSayHi, so a second tap is ignored while a message is sending.
        val sending = Ref.BooleanRef()
        sb.send.setOnClickListener {
            val text = sb.input.text?.toString()?.trim() ?: ""
            if (text.isEmpty() || sending.element) return@setOnClickListener
            sending.element = true
            viewLifecycleOwner.lifecycleScope.launch { sendSayHi(p, text, sheet, sending) }
        }
        // Skip opens the chat without a first message.
        sb.skip.setOnClickListener { sheet.dismiss(); startChat(p) }
        sheet.show()
    }

    // ── Schools directory ───────────────────────────────────────────────────

    /** Every school by member count. */
    private fun openSchools() {
        val ctx = act
        val dialog = ctx.sheet { c, _ ->
            c.addView(ctx.sheetTitle("Schools", "Every school on Velrotra, by members"))
            val box = ctx.vbox()
            c.addView(box, lp(MATCH, WRAP))
            fun fill(schools: List<SchoolsData.School>) {
                box.removeAllViews()
                if (schools.isEmpty()) box.addView(ctx.label("No schools yet.", 13f, "#9C97B0"))
                schools.forEach { s -> box.addView(schoolRow(ctx, s)) }
            }
            // A cached list shows at once, and the fresh load then replaces it.
            val cached = SchoolsData.cache
            if (cached != null) fill(cached) else box.addView(ctx.label("Loading…", 13f, "#9C97B0"))
            // Launched on the view's lifecycle, so destroying the view cancels the load even while
            // the sheet is open.
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    fill(SchoolsData.loadSchools(ctx))
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    if (Ui.handleSessionExpired(ctx, e)) return@launch
                    // With a cached list on screen, a failure changes nothing; otherwise the
                    // loading label becomes the error.
                    if (cached == null) {
                        box.removeAllViews()
                        box.addView(ctx.label(Net.message(e, "Couldn't load schools."), 13f, "#9C97B0"))
                    }
                }
            }
        }
        dialog.show()
    }

    private fun schoolRow(ctx: Context, s: SchoolsData.School): View = ctx.hbox().apply {
        setPadding(ctx.dp(12), ctx.dp(10), ctx.dp(12), ctx.dp(10))
        background = ctx.shape("#1F1B2E", 14, "#2E2547")
        layoutParams = lp(MATCH, WRAP).m(ctx, 0, 0, 0, 8)
        // The school's colour and initials sit under its photo and show when the photo fails.
        val pic = FrameLayout(ctx).apply {
            background = GradientDrawable().apply {
                setColor(SchoolsData.color(s.name)); cornerRadius = ctx.dp(12).toFloat()
            }
            // clipToOutline rounds the photo to the background's corners.
            clipToOutline = true
            addView(ctx.label(SchoolsData.initial(s.name), 17f, bold = true).apply { gravity = Gravity.CENTER },
                FrameLayout.LayoutParams(MATCH, MATCH))
            addView(ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                load(SchoolsData.image(s.name, 200))
            }, FrameLayout.LayoutParams(MATCH, MATCH))
        }
        addView(pic, LinearLayout.LayoutParams(ctx.dp(52), ctx.dp(52)))
        val texts = ctx.vbox()
        texts.addView(ctx.label(s.name, 15f, bold = true, maxLines = 2))
        // Missing parts are dropped: no city with country "Ghana" gives "Ghana", and neither gives
        // no line at all.
        val place = listOfNotNull(s.city, s.country).joinToString(", ")
        if (place.isNotEmpty()) texts.addView(ctx.label(place, 12f, "#9C97B0", maxLines = 1).apply {
            layoutParams = lp(WRAP, WRAP).m(ctx, 0, 3, 0, 0)
        })
        // The texts take the width left between the picture and the chip.
        addView(texts, lp(0, WRAP, 1f).m(ctx, 12, 0, 8, 0))
        // Reads "1 member" for one, otherwise, for example, "3 members".
        addView(ctx.chip("${s.count} ${if (s.count == 1) "member" else "members"}", "#338C36FF", "#D6C2FF"))
    }
}
