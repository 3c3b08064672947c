/*
 * Runs one live class room for either its host or a viewer. onCreate builds the views and the
 * video engine, then start() loads the class. The host clears stale seats and a viewer takes a
 * seat. start() then subscribes to realtime, loads comments, counts and hands, starts a 5-second
 * poll and a 1-second tick, and connects video. The host's video waits for the camera and mic
 * permission answer. The ended and ending flags stop the loops and block a second end, and
 * micResets guards the viewer's row check against a stale approval. The top-level helpers at the
 * end fill the host's bottom sheets through Ref holders shared with the sheet-building methods.
 */
package com.velrotra.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import io.livekit.android.renderer.TextureViewRenderer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A live class room, for its host or a viewer. Video runs through [LiveVideoEngine] (the host
 * publishes mic and camera, viewers watch). Around it: comments with a pinned one (realtime on
 * `live_class_comments`), likes, "I'm lost" taps, viewer counts, raised hands the host approves or
 * declines, speakers the host mutes or removes, the speaker's mic-time limit, host invites for
 * invite-only classes, screen share, and the end of the class (by the host, the plan's duration
 * limit, or realtime on `live_classes`).
 */
class LiveRoomActivity : AppCompatActivity() {

    /**
     * Read from the intent in onCreate; without it the activity finishes before the UI, the engine
     * or any loading exist.
     */
    internal lateinit var classId: String
    /**
     * Created only after buildUi, so bind() gets a renderer; onDestroy checks isInitialized
     * because onCreate can finish before this is set.
     */
    internal lateinit var engine: LiveVideoEngine
    /**
     * toggleScreenShare reads this to choose between stopping and starting a share; onClassEnded
     * clears it.
     */
    internal var shareActive = false
    /** Repaints the open host sheet (speakers, share button); null while it is closed. */
    internal var sheetRender: (() -> Unit)? = null
    /**
     * Seeded from the loaded class, then replaced by the count joinAsViewer returns and by every
     * stats refresh.
     */
    internal var latestViewers = 0
    /**
     * Host only; a failed fetch in refreshStats keeps the previous value instead of dropping it to
     * zero.
     */
    internal var lostCount = 0

    /**
     * Set from the intent before buildUi runs, so every host-or-viewer branch in the layout sees
     * the right value.
     */
    private var isHost = false
    /**
     * Null until start() has loaded the class; tick, refreshStats, openHostSheet and the host
     * totals in onClassEnded return early while it is null.
     */
    private var live: LiveRepository.LiveClass? = null
    /**
     * like() raises this at once for quick feedback; each refreshStats overwrites it with the
     * server's count.
     */
    private var likes = 0
    private var comments: List<LiveRepository.Comment> = emptyList()
    /**
     * The host's last fetched raised hands; only their count is painted, as the badge on the hand
     * button.
     */
    private var hands: List<LiveRepository.HandRow> = emptyList()
    /**
     * True only after joinAsViewer succeeded, so onDestroy gives back a seat only when one was
     * taken.
     */
    private var joined = false
    /**
     * Final once set: onClassEnded returns early on a second call, and both loops and connectVideo
     * stop on it.
     */
    private var ended = false
    /**
     * True while the host's end request is in flight, so the per-second tick can't send it again;
     * cleared if the request fails.
     */
    private var ending = false

    // Viewer side: hand and speaker state (polled from the participant row).
    private var handRaised = false
    /**
     * Mirrors speaker_status == "approved" from checkMe; micTimeUp clears it locally before the
     * server does.
     */
    private var speakerApproved = false
    private var micOn = false
    /**
     * Milliseconds of mic time used in earlier on-periods since approval; checkMe zeroes it on a
     * new approval.
     */
    private var micUsedMs = 0L
    /**
     * When the mic was last switched on. Example with a 120 s limit: on at 0 s and off at 40 s
     * gives 40000 used; on again at 100 s, the tick at 180 s sees 40000 + 80000 = 120000 and ends
     * the mic time.
     */
    private var micOnSince = 0L
    /** Bumped when the mic's time is up and again once the server has reset the seat, so a
     *  check of the own row read before then can't approve the speaker again. */
    private var micResets = 0

    /**
     * Realtime subscriptions opened in subscribe(); onDestroy closes and clears them.
     */
    private val subs = mutableListOf<SupabaseRealtime.Subscription>()
    /**
     * The pending debounced comment reload; a newer realtime event cancels it.
     */
    private var commentReload: Job? = null
    /**
     * Set in buildUi to repaint the viewer and lost chips; paintCounts calls it.
     */
    private var countsRender: (() -> Unit)? = null
    /**
     * Non-null only while the host sheet of a paid class is open; the sheet's dismiss listener
     * clears it.
     */
    private var earningsText: TextView? = null

    // ── Views ───────────────────────────────────────────────────────────
    private lateinit var renderer: TextureViewRenderer
    private lateinit var placeholder: TextView
    private lateinit var topicText: TextView
    private lateinit var hostText: TextView
    private lateinit var timeText: TextView
    private lateinit var connText: TextView
    private lateinit var lostChip: View
    private lateinit var pinnedBar: LinearLayout
    private lateinit var pinnedText: TextView
    private lateinit var commentsScroll: NestedScrollView
    private lateinit var commentsBox: LinearLayout
    private lateinit var input: EditText
    private lateinit var likeText: TextView
    private lateinit var micBtn: ImageView
    private lateinit var handBtn: ImageView
    private lateinit var handBadge: TextView
    private lateinit var endedOverlay: View
    private lateinit var endedTitle: TextView
    private lateinit var endedStats: TextView

    /**
     * Each callback posts to the UI thread before touching views, so the engine may call from any
     * thread.
     */
    private val engineListener = object : LiveVideoEngine.Listener {
        override fun onLocalSpeaking(speaking: Boolean) {
            // The mic button turns green while local speech is detected and goes back to
            // translucent white otherwise.
            runOnUiThread { if (::micBtn.isInitialized) micBtn.background = shape(if (speaking) "#8000C853" else "#33FFFFFF", 20) }
        }
        override fun onVideoPresence(hasVideo: Boolean) {
            runOnUiThread { placeholder.visibility = if (hasVideo) View.GONE else View.VISIBLE }
        }
        override fun onConnection(connected: Boolean, reconnecting: Boolean) {
            runOnUiThread {
                // Once the class has ended the banner stays hidden, so the disconnect that follows
                // engine.release() doesn't show it.
                connText.visibility = if (connected || ended) View.GONE else View.VISIBLE
                connText.text = if (reconnecting) "Reconnecting…" else "Video disconnected"
            }
        }
        override fun onError(message: String) { runOnUiThread { toast(message) } }
    }

    /** The host's camera and microphone are asked for before the host's video connects. */
    private val hostPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { connectVideo() }

    /**
     * On a grant, toggleMic runs again from the start, so the approval check is repeated before
     * the mic turns on.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) toggleMic() else toast("Allow the microphone to speak")
    }

    /**
     * Screen share starts only with RESULT_OK and non-null capture data; any other answer is
     * treated as a cancel.
     */
    private val screenCapture = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        if (r.resultCode == RESULT_OK && data != null) lifecycleScope.launch { startScreenShareAfterDelay(data) }
        else toast("Screen sharing was cancelled")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The run block returns from onCreate itself, so nothing below runs without a class id.
        classId = intent.getStringExtra(EXTRA_ID) ?: run { finish(); return }
        isHost = intent.getBooleanExtra(EXTRA_HOST, false)
        // Keeps the display on for as long as the room is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(buildUi())
        engine = LiveVideoEngine(this, lifecycleScope, engineListener)
        engine.bind(renderer)
        // The system back gesture goes through leave(), so a host gets the end-class prompt
        // instead of silently leaving.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = leave()
        })
        // All loading happens in start(); onCreate returns after the UI and engine are set up.
        lifecycleScope.launch { start() }
    }

    override fun onDestroy() {
        subs.forEach { it.close() }
        subs.clear()
        if (::engine.isInitialized) engine.release()
        // The viewer's seat is given back even though the screen is gone.
        if (joined && !isHost && isFinishing) {
            val app = applicationContext
            val id = classId
            // A separate IO scope is used because lifecycleScope is cancelled on destroy; it
            // captures the application context and the id, not the activity.
            CoroutineScope(Dispatchers.IO).launch { leaveAsViewerQuietly(app, id) }
        }
        super.onDestroy()
    }

    internal fun toast(msg: String) = Ui.toast(this, msg)

    /** Host: X asks to end the class; viewers (and everyone once it ended) just leave. */
    private fun leave() {
        // Once the class has ended, the host also just closes, with no prompt.
        if (isHost && !ended) confirmEnd() else finish()
    }

    // ── Start ───────────────────────────────────────────────────────────

    private suspend fun start() {
        val c = try {
            LiveRepository.loadClass(this, classId)
        } catch (e: Exception) {
            // When handleSessionExpired returns false, the error is shown and the room closes;
            // otherwise that call has dealt with the session.
            if (!Ui.handleSessionExpired(this, e)) { toast(Net.message(e, "Couldn't open this class")); finish() }
            return
        }
        // A null class means it no longer exists for this user; the room closes.
        if (c == null) { toast("This class isn't available any more"); finish(); return }
        live = c
        topicText.text = c.topic
        hostText.text = if (isHost) "You're hosting" else "with ${c.host?.name ?: "the host"}"
        likes = c.likeCount
        latestViewers = c.viewerCount
        // Paints the counts from the loaded class before the join, so the numbers aren't zero
        // while it runs.
        paintCounts()
        // An already-ended class shows the ended overlay straight away: no seat, realtime, loops
        // or video.
        if (c.status == "ended") { onClassEnded(); return }
        try {
            // The host clears seats of viewers who dropped without leaving; a viewer takes a seat.
            if (isHost) LiveRepository.reconcileGhosts(this, classId)
            else { latestViewers = LiveRepository.joinAsViewer(this, classId); joined = true }
        } catch (e: Exception) {
            if (Ui.handleSessionExpired(this, e)) return
            // A failed reconcile is ignored for the host, who carries on; a viewer who couldn't
            // take a seat leaves the room.
            if (!isHost) { toast(Net.message(e, "Couldn't join this class")); finish(); return }
        }
        paintCounts()
        subscribe()
        loadComments(true)
        refreshStats()
        if (isHost) refreshHands()
        startLoops()
        // The host's video connects in the permission callback; a viewer connects at once, since
        // only watching is needed.
        if (isHost) hostPermissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        else connectVideo()
    }

    /**
     * Without a fresh token, realtime is skipped and the room relies on the 5-second poll for end
     * state and counts.
     */
    private suspend fun subscribe() {
        val token = try { SessionStore.freshAccessToken(this) } catch (e: Exception) { null } ?: return
        // Checked after the token fetch, so no subscriptions are opened for an activity that is
        // already closing.
        if (isFinishing) return
        SupabaseRealtime.connect(token)
        subs.add(SupabaseRealtime.onTable("live_classes", ClassStatusRealtimeHandler(this)))
        subs.add(SupabaseRealtime.onTable("live_class_comments", CommentsRealtimeHandler(this)))
    }

    /** Fetches the room token and joins the video room (publishing only as the host). */
    private fun connectVideo() {
        lifecycleScope.launch {
            val t = LiveRepository.liveToken(this@LiveRoomActivity, classId)
            if (ended) return@launch
            if (t == null) { placeholder.text = "Video isn't available right now"; return@launch }
            engine.connect(t.url, t.token, publishAsHost = isHost)
            // Marks the mic on because the host connect publishes it; a viewer's mic starts off.
            if (isHost) { micOn = true; paintMic() }
        }
    }

    /** Every 5 s: counts, and raised hands (host) or the own participant row (viewer); every
     *  second: the time left and the speaker's mic time. */
    private fun startLoops() {
        lifecycleScope.launch {
            while (isActive && !ended) {
                delay(5_000)
                if (ended) break
                refreshStats()
                if (isHost) refreshHandsInBackground() else checkMe()
            }
        }
        lifecycleScope.launch {
            while (isActive && !ended) {
                tick()
                delay(1_000)
            }
        }
    }

    /**
     * With a duration limit, the time left is startedAt + minutes × 60000 − now. Example: a
     * 45-minute limit gives 2700000 ms after the start. A negative value is shown as 0 and, for
     * the host, ends the class. Without a limit it shows the time since the start.
     */
    private fun tick() {
        val c = live ?: return
        val now = System.currentTimeMillis()
        if (c.durationLimitMinutes > 0 && c.startedAt > 0) {
            val left = c.startedAt + c.durationLimitMinutes * 60_000L - now
            timeText.text = "${Ui.duration(left.coerceAtLeast(0))} left"
            // The plan's duration limit ends the class.
            if (left <= 0 && isHost && !ending) endClass(true)
        } else timeText.text = timeAgoLive(c.startedAt)
        // The mic limit is checked only for an approved viewer with the mic on; the host has no
        // limit.
        if (!isHost && speakerApproved && micOn) {
            val limit = c.micTimeLimitSeconds * 1000L
            // A limit of 0 means no limit. The time used counts the stored periods plus the
            // current one since micOnSince.
            if (limit > 0 && micUsedMs + (now - micOnSince) >= limit) micTimeUp()
        }
    }

    // ── Viewer: hand, mic, like, lost ───────────────────────────────────

    /** The viewer's own participant row: removed, hand state, speaker approval. */
    private suspend fun checkMe() {
        // A snapshot of micResets. If micTimeUp ran or its reset finished during the fetch, the
        // row may still say approved and is discarded.
        val resets = micResets
        val me = try { LiveRepository.myParticipant(this, classId) } catch (e: Exception) { null } ?: return
        if (resets != micResets) return
        // A kicked row closes the room with a message, before any hand or mic state is applied.
        if (me.optBoolean("kicked")) {
            toast("The host removed you from this class")
            finish(); return
        }
        handRaised = me.optBoolean("hand_raised"); paintHand()
        val approved = me.optString("speaker_status") == "approved"
        // A new approval starts with a full time budget; a withdrawn one turns off a live mic at
        // once.
        if (approved && !speakerApproved) {
            speakerApproved = true
            micUsedMs = 0L
            toast("The host let you speak — tap the mic to talk")
        } else if (!approved && speakerApproved) {
            speakerApproved = false
            if (micOn) { micOn = false; engine.setMicrophone(false) }
        }
        paintMic()
    }

    /**
     * The local hand state changes only after the server accepts it, so a failure leaves the
     * button as it was.
     */
    private fun toggleHand() {
        val raise = !handRaised
        lifecycleScope.launch {
            try {
                LiveRepository.setHand(this@LiveRoomActivity, classId, raise)
                handRaised = raise; paintHand()
                toast(if (raise) "Hand raised — the host will see it" else "Hand lowered")
            } catch (e: Exception) {
                if (!Ui.handleSessionExpired(this@LiveRoomActivity, e)) toast(Net.message(e, "Couldn't reach the class"))
            }
        }
    }

    /**
     * The host skips both checks. A viewer must be approved, and the permission is asked for only
     * when turning the mic on.
     */
    private fun toggleMic() {
        if (!isHost) {
            if (!speakerApproved) { toast("Raise your hand to ask to speak"); return }
            if (!micOn && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                micPermission.launch(Manifest.permission.RECORD_AUDIO); return
            }
        }
        micOn = !micOn
        val now = System.currentTimeMillis()
        // Turning off adds the length of this on-period to micUsedMs; turning on only stamps the
        // start.
        if (micOn) micOnSince = now else micUsedMs += now - micOnSince
        engine.setMicrophone(micOn)
        paintMic()
    }

    /** The speaker's time is used up: the mic goes off and the server resets the speaker seat. */
    private fun micTimeUp() {
        micOn = false
        speakerApproved = false
        engine.setMicrophone(false)
        paintMic()
        toast("Your mic time is up")
        // The first increment voids a row check already in flight; the second, after the reset
        // call, voids one started before the server finished. It runs whether or not the reset
        // succeeded.
        micResets++
        lifecycleScope.launch {
            try { LiveRepository.resetMyMic(this@LiveRoomActivity, classId) } catch (e: Exception) { Ui.handleSessionExpired(this@LiveRoomActivity, e) }
            micResets++
        }
    }

    /**
     * The count goes up before the request. A failure isn't rolled back; the next stats refresh
     * replaces the number.
     */
    private fun like() {
        likes++; paintCounts()
        lifecycleScope.launch {
            try { LiveRepository.like(this@LiveRoomActivity, classId) } catch (e: Exception) { Ui.handleSessionExpired(this@LiveRoomActivity, e) }
        }
    }

    /**
     * Viewers only; the host sees the total in the lost chip through refreshStats.
     */
    private fun tapLost() {
        lifecycleScope.launch {
            try {
                LiveRepository.tapLost(this@LiveRoomActivity, classId)
                toast("The host will see that you're lost")
            } catch (e: Exception) {
                if (!Ui.handleSessionExpired(this@LiveRoomActivity, e)) toast(Net.message(e, "Couldn't reach the class"))
            }
        }
    }

    // ── Comments ────────────────────────────────────────────────────────

    private fun sendComment() {
        // Blank or whitespace-only input sends nothing.
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        // The box is cleared before sending; on failure the text comes back only if the user
        // hasn't typed something new.
        input.setText("")
        lifecycleScope.launch {
            try {
                LiveRepository.sendComment(this@LiveRoomActivity, classId, text)
                // After a successful send the list reloads and scrolls to the newest comment.
                loadComments(true)
            } catch (e: Exception) {
                if (!Ui.handleSessionExpired(this@LiveRoomActivity, e)) {
                    toast(Net.message(e, "Couldn't send your comment"))
                    if (input.text.isEmpty()) input.setText(text)
                }
            }
        }
    }

    /** Comments realtime: reload once the burst settles. */
    internal fun scheduleCommentReload() {
        // Each realtime event restarts a 300 ms wait, so a burst of inserts causes one reload.
        commentReload?.cancel()
        commentReload = lifecycleScope.launch { delay(300); reloadComments() }
    }

    /** Reloads the comments; [toEnd] scrolls to the newest, otherwise only when already there. */
    internal suspend fun loadComments(toEnd: Boolean) {
        val list = try { LiveRepository.comments(this, classId) } catch (e: Exception) { Ui.handleSessionExpired(this, e); return }
        // Measured before the views are replaced. canScrollVertically(1) is false at the bottom,
        // so a reader scrolled up keeps their place.
        val atEnd = toEnd || !commentsScroll.canScrollVertically(1)
        comments = list
        commentsBox.removeAllViews()
        list.forEach { commentsBox.addView(commentRow(it)) }
        // If several comments are pinned, the last one in the list is shown.
        val pinned = list.lastOrNull { it.pinned }
        pinnedBar.visibility = if (pinned != null) View.VISIBLE else View.GONE
        pinnedText.text = pinned?.let { "${it.name}: ${it.text}" } ?: ""
        // The listener is set again on every load, so it opens the comment pinned now; for viewers
        // the tap does nothing.
        pinnedBar.setOnClickListener { if (isHost && pinned != null) commentActions(pinned) }
        // Posted so the scroll runs after the new rows have been laid out.
        if (atEnd) commentsScroll.post { commentsScroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun commentRow(cm: LiveRepository.Comment): View {
        // The colour span covers 0 until the current length, which at that point is only the name.
        // Exclusive spans keep the text appended later plain.
        val text = SpannableStringBuilder().apply {
            append(cm.name, StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(Color.parseColor("#B388FF")), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            append("  ")
            append(cm.text)
        }
        return label(text, 13.5f).apply {
            setPadding(dp(10), dp(6), dp(10), dp(6))
            background = shape("#660E0A18", 12)
            layoutParams = lp(WRAP, WRAP).m(this@LiveRoomActivity, 0, 0, 0, 6)
            // Only the host can tap a comment, to pin or unpin it.
            if (isHost) setOnClickListener { commentActions(cm) }
        }
    }

    /** Host: pin a comment over the chat, or unpin it. */
    private fun commentActions(cm: LiveRepository.Comment) {
        sheet { box, d ->
            box.addView(sheetTitle(cm.name, cm.text))
            // Shared by both buttons: dismisses the sheet, runs the change, then reloads without
            // forcing a scroll.
            val update: (suspend () -> Unit) -> Unit = { work ->
                d.dismiss()
                lifecycleScope.launch {
                    try { work(); loadComments(false) } catch (e: Exception) {
                        if (!Ui.handleSessionExpired(this@LiveRoomActivity, e)) toast(Net.message(e, "Couldn't update the pin"))
                    }
                }
            }
            // Unpinning goes through unpinAll rather than this comment's id; pinning passes the
            // comment's id.
            if (cm.pinned) box.addView(primaryButton("Unpin") { update { LiveRepository.unpinAll(this, classId) } })
            else box.addView(primaryButton("Pin comment") { update { LiveRepository.pin(this, classId, cm.id) } })
            box.addView(ghostButton("Close", onClick = CloseSheetAction(d)).apply {
                layoutParams = lp(MATCH, dp(46)).m(this@LiveRoomActivity, 0, 8, 0, 0)
            })
        }.show()
    }

    // ── Counts ──────────────────────────────────────────────────────────

    /** Viewers, likes and (host) lost taps; an "ended" status ends the room. */
    internal suspend fun refreshStats() {
        val c = live ?: return
        val s = try {
            LiveRepository.stats(this, classId, isHost && c.isPaid)
        } catch (e: Exception) {
            Ui.handleSessionExpired(this, e); return
        }
        latestViewers = s.viewers
        likes = s.likes
        // A failed lost-count fetch keeps the previous value rather than failing the whole
        // refresh.
        if (isHost) lostCount = try { LiveRepository.lostCount(this, classId) } catch (e: Exception) { lostCount }
        paintCounts()
        // Updates the host sheet's earnings line only while that sheet is open.
        earningsText?.text = earningsLine(s)
        // Polling also catches an end the realtime subscription missed; onClassEnded ignores a
        // repeat.
        if (s.status == "ended") onClassEnded()
    }

    private fun paintCounts() {
        countsRender?.invoke()
        likeText.text = likes.toString()
    }

    /**
     * Singular for exactly one ticket: 1 gives "1 ticket sold", 3 gives "3 tickets sold".
     */
    private fun earningsLine(s: LiveRepository.Stats) =
        "${s.tickets} ticket${if (s.tickets == 1) "" else "s"} sold · you earn ${naira(s.earnings)} (fees ${naira(s.fee)})"

    // ── Host: hands, speakers, invites, share, end ──────────────────────

    /** Host: the raised hands, shown as a badge on the hand button. */
    internal suspend fun refreshHands() {
        if (!isHost) return
        // On failure the previous list and badge stay as they were.
        hands = try { LiveRepository.raisedHands(this, classId) } catch (e: Exception) { Ui.handleSessionExpired(this, e); return }
        paintHand()
    }

    /** Host's answer to a raised hand; then the hands are reloaded. */
    internal fun respond(userId: String, status: String) {
        lifecycleScope.launch {
            try {
                LiveRepository.respondToHand(this@LiveRoomActivity, classId, userId, status)?.let { toast(it) }
            } catch (e: Exception) {
                if (!Ui.handleSessionExpired(this@LiveRoomActivity, e)) toast(Net.message(e, "Couldn't reach that student"))
            }
            refreshHandsInBackground()
        }
    }

    /** Host: the raised hands (tap one to answer) and who is speaking now. */
    private fun openHandsSheet() {
        val handsList = Ref.ObjectRef<LinearLayout?>()
        val speakingList = Ref.ObjectRef<LinearLayout?>()
        val summary = Ref.ObjectRef<TextView?>()
        sheet { box, d ->
            box.addView(sheetTitle("Raised hands"))
            summary.element = label("Loading…", 13f, MUTED).also { box.addView(it) }
            handsList.element = vbox().also { box.addView(it, lp(MATCH, WRAP).m(this, 0, 8, 0, 0)) }
            box.addView(sectionLabel("Speaking now"))
            speakingList.element = vbox().also { box.addView(it, lp(MATCH, WRAP)) }
            box.addView(ghostButton("Close", onClick = CloseSheetAction(d)).apply {
                layoutParams = lp(MATCH, dp(46)).m(this@LiveRoomActivity, 0, 14, 0, 0)
            })
            lifecycleScope.launch {
                // If the raised hands can't load, the summary shows the error and no lists are
                // filled.
                val raised = try { LiveRepository.raisedHands(this@LiveRoomActivity, classId) } catch (e: Exception) {
                    if (!Ui.handleSessionExpired(this@LiveRoomActivity, e)) summary.element?.text = Net.message(e, "Couldn't load raised hands")
                    return@launch
                }
                // A failed speakers fetch just shows an empty "Speaking now" list.
                val speaking = try { LiveRepository.speakers(this@LiveRoomActivity, classId) } catch (e: Exception) { emptyList() }
                // The sheet's fresh list also updates the host's badge.
                hands = raised; paintHand()
                raised.forEach { row ->
                    handsList.element?.addView(personRow(this@LiveRoomActivity, row).apply {
                        isClickable = true
                        setOnClickListener(HandRowClickListener(this@LiveRoomActivity, row, handsList, speakingList, summary))
                    })
                }
                speaking.forEach { speakingList.element?.addView(personRow(this@LiveRoomActivity, it)) }
                paintHandsSummary(handsList, speakingList, summary)
            }
        }.show()
    }

    /** Host controls: speakers (mute, remove), invites, screen share, flip camera, end. */
    private fun openHostSheet() {
        val c = live ?: return
        val speakers = Ref.ObjectRef<List<LiveRepository.HandRow>>().apply { element = emptyList() }
        val inviteCount = Ref.IntRef()
        val inviteBadge = Ref.ObjectRef<TextView?>()
        val dynamic = Ref.ObjectRef<LinearLayout?>()
        val subtitle = Ref.ObjectRef<TextView?>()
        val shareBtn = Ref.ObjectRef<TextView?>()
        sheet { box, d ->
            box.addView(sheetTitle("Host controls"))
            subtitle.element = label("Loading…", 13f, MUTED).also { box.addView(it) }
            // The earnings line exists only for paid classes; refreshStats fills it on its next
            // poll.
            if (c.isPaid) earningsText = label("", 13f, "#FFC107").also {
                box.addView(it, lp(MATCH, WRAP).m(this, 0, 8, 0, 0))
            }
            // The invite row appears only for invite-only classes.
            if (c.inviteOnly) box.addView(hbox().apply {
                background = shape("#1F1B2E", 14, "#2E2547")
                setPadding(dp(14), dp(12), dp(14), dp(12))
                addView(icon(R.drawable.lc_ic_person_add, "#B388FF", 20))
                addView(label("Invite people", 14f, bold = true), lp(0, WRAP, 1f).m(this@LiveRoomActivity, 10, 0, 0, 0))
                inviteBadge.element = label("…", 13f, MUTED).also { addView(it) }
                isClickable = true
                setOnClickListener { openInviteSheet(c) }
            }, lp(MATCH, WRAP).m(this, 0, 12, 0, 0))
            box.addView(sectionLabel("Speaking now"))
            dynamic.element = vbox().also { box.addView(it, lp(MATCH, WRAP)) }
            shareBtn.element = ghostButton("Share screen") { toggleScreenShare() }.also {
                box.addView(it, lp(MATCH, dp(46)).m(this, 0, 14, 0, 0))
            }
            box.addView(ghostButton("Flip camera") { engine.switchCamera() }, lp(MATCH, dp(46)).m(this, 0, 8, 0, 0))
            box.addView(ghostButton("End class", "#FF5C8A", EndFromSheetAction(d, this)), lp(MATCH, dp(46)).m(this, 0, 8, 0, 0))
            box.addView(ghostButton("Close", onClick = CloseSheetAction(d)), lp(MATCH, dp(46)).m(this, 0, 8, 0, 0))
            sheetRender = UpdateShareButtonAction(shareBtn, this, dynamic, speakers, subtitle)
            // Paints once straight away so the sheet isn't blank until the data arrives.
            sheetRender?.invoke()
            // Both hooks are cleared on dismiss, so later refreshes and share toggles don't update
            // detached views.
            d.setOnDismissListener { sheetRender = null; earningsText = null }
            lifecycleScope.launch { loadHostSheetData(this@LiveRoomActivity, c, speakers, inviteCount, inviteBadge, dynamic, subtitle) }
        }.show()
    }

    /** Host of an invite-only class: search people and invite them, within the plan's limit. */
    private fun openInviteSheet(c: LiveRepository.LiveClass) {
        sheet { box, d ->
            val countText = label("", 13f, "#B388FF", bold = true)
            box.addView(hbox().apply {
                addView(sheetTitle("Invite people", "Type at least 2 letters to search"), lp(0, WRAP, 1f))
                addView(countText)
            })
            val search = field("Search by name or username").apply {
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.lc_ic_search, 0, 0, 0)
                compoundDrawablePadding = dp(8)
            }
            box.addView(search, lp(MATCH, WRAP))
            val results = vbox()
            box.addView(results, lp(MATCH, WRAP).m(this, 0, 8, 0, 0))
            box.addView(primaryButton("Done", DismissInviteSheet(d)).apply {
                layoutParams = lp(MATCH, dp(50)).m(this@LiveRoomActivity, 0, 14, 0, 0)
            })
            val invited = Ref.ObjectRef<MutableMap<String, String>>().apply { element = HashMap() }
            // Painted from an empty map before the statuses load.
            InviteSheetCounts.updateCount(countText, invited, c)
            search.addTextChangedListener(InviteSearchWatcher(Ref.ObjectRef<Job?>(), results, this, invited, c, countText))
            lifecycleScope.launch { LoadInviteStatuses(invited, this@LiveRoomActivity, countText, c).run() }
        }.show()
    }

    /**
     * A running share is stopped at once. Otherwise the system's capture prompt is shown, and its
     * result goes to screenCapture.
     */
    private fun toggleScreenShare() {
        if (shareActive) {
            engine.stopScreenShare()
            shareActive = false
            toast("Screen sharing stopped")
            sheetRender?.invoke()
            return
        }
        try {
            // A missing projection service, or a failed launch, ends in the same "not available"
            // message.
            val mpm = getSystemService(MediaProjectionManager::class.java) ?: throw IllegalStateException("No media projection")
            screenCapture.launch(mpm.createScreenCaptureIntent())
        } catch (e: Exception) {
            toast("Screen sharing isn't available on this device")
        }
    }

    /** Host: asks before ending the class for everyone. */
    internal fun confirmEnd() {
        // After the end there is nothing to confirm, so the room just closes.
        if (ended) { finish(); return }
        sheet { box, d ->
            box.addView(sheetTitle("End this class?", "Everyone in the room will be disconnected."))
            box.addView(primaryButton("End class", EndClassAction(d, this)))
            box.addView(ghostButton("Cancel", onClick = CancelEndAction(d)), lp(MATCH, dp(46)).m(this, 0, 8, 0, 0))
        }.show()
    }

    /** Marks the class ended; [timeUp] when the plan's duration limit ended it. */
    internal fun endClass(timeUp: Boolean) {
        // Two guards: an end already running and one already done both return, so a tap and the
        // timer can't both send it.
        if (ending || ended) return
        ending = true
        lifecycleScope.launch {
            try {
                LiveRepository.endClass(this@LiveRoomActivity, classId)
                if (timeUp) toast("Time's up — your class has ended")
                onClassEnded()
            } catch (e: Exception) {
                // Clearing ending lets the host retry, and lets the time-up tick try again on its
                // next second.
                ending = false
                if (!Ui.handleSessionExpired(this@LiveRoomActivity, e)) toast(Net.message(e, "Couldn't end the class — try again"))
            }
        }
    }

    /** The class is over: video stops and the room shows the ended state (host: the totals). */
    internal fun onClassEnded() {
        // Idempotent. Realtime, polling and the host's own end can each call it, and only the
        // first call acts.
        if (ended) return
        ended = true
        shareActive = false
        engine.release()
        connText.visibility = View.GONE
        endedOverlay.visibility = View.VISIBLE
        endedTitle.text = if (isHost) "Your class has ended" else "This class has ended"
        endedStats.text = if (isHost) "" else "Thanks for joining."
        // Without a loaded class there are no totals to fetch, and the overlay keeps its text.
        val c = live ?: return
        if (isHost) lifecycleScope.launch {
            // On a failed stats fetch the host's overlay keeps its blank stats line.
            val s = try { LiveRepository.stats(this@LiveRoomActivity, classId, c.isPaid) } catch (e: Exception) { null } ?: return@launch
            endedStats.text = buildString {
                append("Peak viewers ${s.peak} · Likes ${s.likes}")
                if (c.isPaid) append("\n").append(earningsLine(s))
            }
        }
    }

    // ── Painting ────────────────────────────────────────────────────────

    private fun paintHand() {
        // The host sees a count badge (hidden at zero); a viewer sees the button tinted amber
        // while their hand is up.
        if (isHost) {
            handBadge.text = hands.size.toString()
            handBadge.visibility = if (hands.isEmpty()) View.GONE else View.VISIBLE
        } else {
            handBtn.setColorFilter(Color.parseColor(if (handRaised) "#FFC107" else "#FFFFFF"))
            handBtn.background = shape(if (handRaised) "#4DFFC107" else "#33FFFFFF", 20)
        }
    }

    private fun paintMic() {
        // Viewers see the mic button only once approved; a half-transparent button means the mic
        // is off.
        micBtn.visibility = if (isHost || speakerApproved) View.VISIBLE else View.GONE
        micBtn.alpha = if (micOn) 1f else 0.5f
        micBtn.contentDescription = if (micOn) "Turn off microphone" else "Turn on microphone"
    }

    private fun buildUi(): View {
        val ctx = this
        // Layers from back to front: the video, the placeholder, the top bar, the bottom bar, then
        // the ended overlay over everything.
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        renderer = TextureViewRenderer(this)
        root.addView(renderer, FrameLayout.LayoutParams(MATCH, MATCH))
        placeholder = label(if (isHost) "Starting your camera…" else "Waiting for the host's video…", 14f, MUTED).apply {
            gravity = Gravity.CENTER
        }
        root.addView(placeholder, FrameLayout.LayoutParams(MATCH, MATCH))

        // Top: leave, topic, LIVE, viewers, lost taps (host), time left.
        val top = vbox().apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#CC000000"), Color.TRANSPARENT))
            setPadding(dp(12), dp(12), dp(12), dp(24))
        }
        val watchNum = Ref.ObjectRef<TextView?>()
        val lostNum = Ref.ObjectRef<TextView?>()
        top.addView(hbox().apply {
            addView(iconButton(R.drawable.lc_ic_close, desc = "Leave") { leave() })
            addView(vbox().apply {
                topicText = label("Live class", 15f, bold = true, maxLines = 1).also { addView(it) }
                hostText = label("", 12f, "#C9C3DC", maxLines = 1).also { addView(it, lp(MATCH, WRAP).m(ctx, 0, 3, 0, 0)) }
            }, lp(0, WRAP, 1f).m(ctx, 10, 0, 8, 0))
            addView(chip("LIVE", "#FF3B5C", "#FFFFFF"))
        })
        top.addView(hbox().apply {
            layoutParams = lp(MATCH, WRAP).m(ctx, 0, 10, 0, 0)
            // getChildAt(1) relies on statChip adding the icon first and the number second.
            addView(statChip(R.drawable.lc_ic_people).also { watchNum.element = it.getChildAt(1) as TextView })
            lostChip = statChip(R.drawable.lc_ic_confused).also { lostNum.element = it.getChildAt(1) as TextView }
            // The lost chip exists for everyone but is shown only to the host.
            lostChip.visibility = if (isHost) View.VISIBLE else View.GONE
            addView(lostChip, lp(WRAP, WRAP).m(ctx, 8, 0, 0, 0))
            timeText = label("", 12f, "#FFFFFF").apply {
                background = shape("#66000000", 12)
                setPadding(dp(10), dp(5), dp(10), dp(5))
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.lc_ic_time, 0, 0, 0)
                compoundDrawablePadding = dp(4)
            }
            addView(timeText, lp(WRAP, WRAP).m(ctx, 8, 0, 0, 0))
        })
        // Stored as countsRender; paintCounts calls it with the current numbers.
        countsRender = UpdateCountsAction(watchNum, this, lostNum)
        connText = label("", 12.5f, "#FFC107").apply { visibility = View.GONE }
        top.addView(connText, lp(WRAP, WRAP).m(ctx, 0, 8, 0, 0))
        root.addView(top, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP))

        // Bottom: pinned comment, comments, the comment box and the actions.
        val bottom = vbox().apply {
            background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(Color.parseColor("#E6000000"), Color.TRANSPARENT))
            setPadding(dp(12), dp(24), dp(12), dp(12))
        }
        pinnedText = label("", 13f, maxLines = 2)
        pinnedBar = hbox().apply {
            visibility = View.GONE
            background = shape("#CC2A1F47", 12, "#8C36FF")
            setPadding(dp(10), dp(8), dp(10), dp(8))
            addView(icon(R.drawable.lc_ic_pin, "#B388FF", 16))
            addView(pinnedText, lp(0, WRAP, 1f).m(ctx, 8, 0, 0, 0))
        }
        bottom.addView(pinnedBar, lp(MATCH, WRAP).m(ctx, 0, 0, 0, 8))
        commentsBox = vbox()
        commentsScroll = NestedScrollView(this).apply { addView(commentsBox) }
        // The comment list has a fixed 200 dp height and scrolls inside it.
        bottom.addView(commentsScroll, lp(MATCH, dp(200)))

        input = field("Say something…").apply {
            imeOptions = EditorInfo.IME_ACTION_SEND
            // The keyboard's send action sends like the button does; other editor actions are not
            // consumed.
            setOnEditorActionListener { _, action, _ -> if (action == EditorInfo.IME_ACTION_SEND) { sendComment(); true } else false }
        }
        bottom.addView(hbox().apply {
            layoutParams = lp(MATCH, WRAP).m(ctx, 0, 8, 0, 0)
            addView(input, lp(0, WRAP, 1f))
            addView(iconButton(R.drawable.lc_ic_send, bg = "#8C36FF", desc = "Send") { sendComment() }, lp(dp(44), dp(44)).m(ctx, 8, 0, 0, 0))
        })

        val actions = hbox().apply { layoutParams = lp(MATCH, WRAP).m(ctx, 0, 10, 0, 0) }
        actions.addView(iconButton(R.drawable.ic_heart, "#FF5C8A", desc = "Like") { like() })
        likeText = label("0", 13f, bold = true)
        actions.addView(likeText, lp(WRAP, WRAP).m(ctx, 6, 0, 12, 0))
        micBtn = iconButton(R.drawable.lc_ic_mic, desc = "Microphone") { toggleMic() }
        handBtn = iconButton(R.drawable.lc_ic_hand, desc = if (isHost) "Raised hands" else "Raise hand") {
            if (isHost) openHandsSheet() else toggleHand()
        }
        handBadge = label("0", 10f, "#FFFFFF", bold = true).apply {
            gravity = Gravity.CENTER
            background = shape("#FF3B5C", 9)
            visibility = View.GONE
        }
        if (!isHost) actions.addView(iconButton(R.drawable.lc_ic_confused, desc = "I'm lost") { tapLost() }, lp(dp(40), dp(40)).m(ctx, 0, 0, 8, 0))
        // The badge sits in the hand button's top-right corner of a shared frame.
        actions.addView(FrameLayout(this).apply {
            addView(handBtn, FrameLayout.LayoutParams(dp(40), dp(40)))
            addView(handBadge, FrameLayout.LayoutParams(dp(18), dp(18), Gravity.TOP or Gravity.END))
        }, lp(dp(44), dp(44)).m(ctx, 0, 0, 8, 0))
        actions.addView(micBtn, lp(dp(40), dp(40)).m(ctx, 0, 0, 8, 0))
        if (isHost) {
            actions.addView(iconButton(R.drawable.lc_ic_flip_camera, desc = "Flip camera") { engine.switchCamera() }, lp(dp(40), dp(40)).m(ctx, 0, 0, 8, 0))
            actions.addView(iconButton(R.drawable.lc_ic_menu, desc = "Host controls") { openHostSheet() }, lp(dp(40), dp(40)))
        }
        bottom.addView(actions)
        root.addView(bottom, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))

        // Ended state, over everything.
        endedTitle = label("", 20f, bold = true).apply { gravity = Gravity.CENTER }
        endedStats = label("", 13.5f, "#C9C3DC").apply { gravity = Gravity.CENTER }
        endedOverlay = FrameLayout(this).apply {
            visibility = View.GONE
            setBackgroundColor(Color.parseColor("#F20E0A18"))
            // Clickable so taps on the overlay don't reach the buttons underneath.
            isClickable = true
            addView(vbox().apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(28), 0, dp(28), 0)
                addView(icon(R.drawable.lc_ic_live, "#B388FF", 44))
                addView(endedTitle, lp(MATCH, WRAP).m(ctx, 0, 16, 0, 0))
                addView(endedStats, lp(MATCH, WRAP).m(ctx, 0, 10, 0, 0))
                addView(primaryButton("Close") { finish() }, lp(MATCH, dp(50)).m(ctx, 0, 24, 0, 0))
            }, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER))
        }
        root.addView(endedOverlay, FrameLayout.LayoutParams(MATCH, MATCH))

        // The first paint, before any data exists: no badge, and the mic hidden for viewers.
        paintHand()
        paintMic()
        return root
    }

    /** A translucent chip with an icon and a number (child 1). */
    private fun statChip(iconRes: Int): LinearLayout = hbox().apply {
        background = shape("#66000000", 12)
        setPadding(dp(10), dp(5), dp(10), dp(5))
        addView(icon(iconRes, "#FFFFFF", 14))
        addView(label("0", 12f, bold = true), lp(WRAP, WRAP).m(this@LiveRoomActivity, 5, 0, 0, 0))
    }

    companion object {
        private const val EXTRA_ID = "class_id"
        private const val EXTRA_HOST = "as_host"
        internal const val MUTED = "#9C97B0"

        /**
         * The id and the host flag go into intent extras that onCreate reads.
         */
        fun open(ctx: Context, classId: String, asHost: Boolean) {
            ctx.startActivity(
                Intent(ctx, LiveRoomActivity::class.java).putExtra(EXTRA_ID, classId).putExtra(EXTRA_HOST, asHost),
            )
        }
    }
}

/** One student: avatar and name. */
private fun personRow(activity: LiveRoomActivity, p: LiveRepository.HandRow): LinearLayout = activity.hbox().apply {
    setPadding(0, activity.dp(8), 0, activity.dp(8))
    addView(AvatarView(activity, 36).apply { set(p.avatarUrl, p.initials) })
    // The name takes the spare width, so chips added later by renderDynamic line up at the row's
    // end.
    addView(activity.label(p.name, 14f, bold = true, maxLines = 1), lp(0, WRAP, 1f).m(activity, 10, 0, 8, 0))
}

/** "2 raised · 1 speaking" over the hands sheet's two lists. */
private fun paintHandsSummary(handsList: Ref.ObjectRef<LinearLayout?>, speakingList: Ref.ObjectRef<LinearLayout?>, summary: Ref.ObjectRef<TextView?>) {
    // Counts child views rather than data, so rows moved by handRowClicked are counted without
    // another fetch.
    val raised = handsList.element?.childCount ?: 0
    val speaking = speakingList.element?.childCount ?: 0
    summary.element?.text = if (raised == 0) "No raised hands right now · $speaking speaking"
    else "$raised raised · $speaking speaking — tap a student to answer"
}

/** The host sheet's speakers, each with Mute and Remove, and the "N speaking" subtitle. */
internal fun renderDynamic(
    dynamic: Ref.ObjectRef<LinearLayout?>,
    speakers: Ref.ObjectRef<List<LiveRepository.HandRow>>,
    activity: LiveRoomActivity,
    subtitle: Ref.ObjectRef<TextView?>,
) {
    // Does nothing once the host sheet's list is gone. It rebuilds every row from speakers on each
    // call.
    val box = dynamic.element ?: return
    val list = speakers.element
    subtitle.element?.text = if (list.isEmpty()) "No one else is speaking" else "${list.size} speaking"
    box.removeAllViews()
    if (list.isEmpty()) {
        box.addView(activity.label("Approve a raised hand to let a student speak.", 12.5f, LiveRoomActivity.MUTED))
        return
    }
    list.forEach { p ->
        box.addView(personRow(activity, p).apply {
            addView(activity.chip("Mute", "#1F1B2E", "#B388FF", 12f).apply {
                isClickable = true
                setOnClickListener {
                    // Mute runs in a coroutine with its own error message; Remove is handed to
                    // KickSpeakerAction.
                    activity.lifecycleScope.launch {
                        try { muteSpeakerAndRefresh(activity, p, speakers, dynamic, subtitle) } catch (e: Exception) {
                            if (!Ui.handleSessionExpired(activity, e)) activity.toast(Net.message(e, "Couldn't turn off that microphone"))
                        }
                    }
                }
            }, lp(WRAP, WRAP).m(activity, 0, 0, 6, 0))
            addView(activity.chip("Remove", "#1F1B2E", "#FF5C8A", 12f).apply {
                isClickable = true
                setOnClickListener(View.OnClickListener { KickSpeakerAction(activity, p, speakers, dynamic, subtitle)() })
            })
        })
    }
}

/** A tap on a raised hand: let them speak (the row moves under "Speaking now") or decline. */
internal fun handRowClicked(
    activity: LiveRoomActivity,
    row: LiveRepository.HandRow,
    handsList: Ref.ObjectRef<LinearLayout?>,
    speakingList: Ref.ObjectRef<LinearLayout?>,
    summary: Ref.ObjectRef<TextView?>,
    view: View?,
) {
    // The row is moved locally right after approve or decline is started, without waiting for the
    // server.
    activity.sheet { box, d ->
        box.addView(activity.sheetTitle(row.name, "Raised their hand"))
        box.addView(activity.primaryButton("Let them speak") {
            d.dismiss()
            ApproveHandAction(activity, row)()
            if (view != null) {
                handsList.element?.removeView(view)
                // The moved row's listener is cleared, so a student who may speak can't be
                // answered twice from the same sheet.
                view.setOnClickListener(null)
                view.isClickable = false
                speakingList.element?.addView(view)
            }
            paintHandsSummary(handsList, speakingList, summary)
        })
        box.addView(activity.ghostButton("Decline") {
            d.dismiss()
            DeclineHandAction(activity, row)()
            // A declined row simply leaves the hands list.
            view?.let { handsList.element?.removeView(it) }
            paintHandsSummary(handsList, speakingList, summary)
        }, lp(MATCH, activity.dp(46)).m(activity, 0, 8, 0, 0))
    }.show()
}

/** Invites one person from the room's invite sheet ([InviteRowSender]). */
internal suspend fun sendInvite(
    activity: LiveRoomActivity,
    person: LiveRepository.Person,
    btn: TextView,
    invited: Ref.ObjectRef<MutableMap<String, String>>,
    countText: TextView,
    lc: LiveRepository.LiveClass,
) {
    // The button is enabled again only on failure, so the same person can be retried.
    try {
        InviteRowSender(activity, person, btn, invited, countText, lc).run()
    } catch (e: Exception) {
        if (!Ui.handleSessionExpired(activity, e)) activity.toast(Net.message(e, "Could not send invite"))
        btn.isEnabled = true
    }
}
