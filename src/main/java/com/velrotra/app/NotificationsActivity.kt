/*
 * Shows the user's notifications as a full-screen list, with the in-memory list `all` as the
 * single source every view is drawn from. `refresh` loads from `NotificationsRepository` and
 * replaces `all`, and `render` filters it by the active tab into the adapter. User actions such as
 * tap, delete, bulk delete and clear change `all` and the `selected` set on the main thread first,
 * then launch the network call without awaiting it. Because everything runs on the `MainScope`,
 * coroutines can touch views directly. Polling runs only between `onResume` and `onPause`, and
 * cancelling the scope in `onDestroy` ends all outstanding work.
 */
package com.velrotra.app

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrotra.app.NotificationsRepository.Notif
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Full-screen Notifications page. All / Posts / New People tabs, Select + Clear-all,
 * a 15s poll while resumed, per-card X delete, multi-select with a bulk Delete bar,
 * tap-to-navigate, a detail page for notifications no route opens, and a
 * notification's image on the right.
 *
 * All mark-as-read / delete calls go through fire-and-forget coroutines so the UI never
 * waits on the network.
 */
class NotificationsActivity : ComponentActivity() {

    /**
     * Coroutines launched here run on the main dispatcher, so refresh and bind code may update
     * views directly; it is cancelled in onDestroy, which also stops the poll loop and any pending
     * deletes or thumbnail loads.
     */
    internal val scope = MainScope()
    /**
     * The last loaded list with local read flags applied; tab filtering, tab counts and the
     * adapter contents are all derived from it, and it is replaced as a whole rather than mutated
     * in place.
     */
    internal var all: List<Notif> = emptyList()
    /**
     * Must match the keys used by tabViews, filtered(), styleTabs() and the empty-state messages;
     * any other value falls through to the All branch in filtered().
     */
    private var tab = "all"   // all | posts | users
    /**
     * Set after the first successful load; onResume checks it so that the resume straight after
     * onCreate does not fire a second load while the first one is still pending.
     */
    private var loadedOnce = false
    // Selection mode — toggled by the Select button; card taps then toggle selection.
    private var selectMode = false
    /**
     * Notification ids, not positions, so selections survive re-sorting by a refresh; pruned after
     * each refresh and cleared whenever selection mode is entered or left.
     */
    private val selected = HashSet<String>()

    private lateinit var rv: RecyclerView
    private lateinit var stateTv: TextView
    private lateinit var adapter: Adapter
    private lateinit var selectBar: LinearLayout
    private lateinit var selectCount: TextView
    private lateinit var selectBtn: TextView

    private lateinit var clearBtn: TextView
    // Detail page overlay, shown for a tapped notification that no route opens.
    private lateinit var detail: FrameLayout
    private lateinit var dIcon: FrameLayout
    private lateinit var dTitle: TextView
    private lateinit var dTime: TextView
    private lateinit var dPreview: TextView
    private lateinit var dActions: LinearLayout

    /**
     * Filled once in buildUi with the keys all, posts and users; styleTabs iterates it to restyle
     * every tab.
     */
    private val tabViews = HashMap<String, TextView>()
    /**
     * Non-null only while resumed; onResume replaces it and onPause cancels it, so at most one
     * poll loop runs.
     */
    private var pollJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // buildUi assigns every lateinit view, so it must run before showState, render or the back
        // callback can touch them.
        setContentView(buildUi())
        // False gives light status-bar icons, which stay visible on the black bar that buildUi
        // sets.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        // System back closes the detail page / selection bar before leaving.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    detail.visibility == View.VISIBLE -> detail.visibility = View.GONE
                    selectMode -> exitSelectMode()
                    else -> finish()
                }
            }
        })
        // The Loading text stays until refresh calls render, or is replaced by the error text if
        // the first load fails.
        showState("Loading…")
        // first = true marks everything read on open; launch dispatches later, so onResume runs
        // before this load completes.
        scope.launch { refresh(first = true) }
    }

    // Live refresh every 15 seconds while the page is visible.
    override fun onResume() {
        super.onResume()
        // Cancels any loop left over, keeping a single poller even if onResume runs twice without
        // an onPause.
        pollJob?.cancel()
        pollJob = scope.launch {
            // Only on a return to the page: an immediate refresh; on first open loadedOnce is
            // still false, so the loop simply waits 15 seconds.
            if (loadedOnce) refresh(false)
            while (isActive) {
                // delay is cancellable, so cancelling pollJob in onPause ends the loop here rather
                // than after the next refresh.
                delay(15_000)
                refresh(false)
            }
        }
    }

    override fun onPause() { pollJob?.cancel(); super.onPause() }

    /**
     * Cancelling the scope cancels every child job, including pollJob, so onPause's cancel is not
     * needed again here.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    /**
     * Converts density-independent pixels to pixels via PeopleUi for this activity's display.
     */
    private fun dp(v: Int) = PeopleUi.dp(this, v)

    // full-screen dark shell: status + nav bars forced black.
    private fun buildUi(): View {
        window.statusBarColor = 0xFF000000.toInt()
        window.navigationBarColor = 0xFF000000.toInt()
        val root = FrameLayout(this).apply {
            setBackgroundColor(PeopleUi.BG)
            // Pads the root by the system bar insets so the black bars never cover content; the
            // insets are returned unconsumed for any children.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(0, bars.top, 0, bars.bottom)  // 0,top,0,bottom
                insets
            }
        }
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // top bar: back arrow + "Notifications" title, Select, Clear all
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setGravity(Gravity.CENTER_VERTICAL)
            setPadding(dp(16), dp(14), dp(16), dp(10))
            // The top-bar back arrow leaves the page directly, unlike system back, which first
            // closes the detail page or selection mode.
            addView(backButton { finish() }, LinearLayout.LayoutParams(dp(36), dp(36)))
            addView(TextView(context).apply {
                text = "Notifications"
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    PeopleUi.tinted(context, R.drawable.ic_dv_bell_sm, PeopleUi.PRIMARY), null, null, null)
                compoundDrawablePadding = dp(10)
                setTextColor(PeopleUi.WHITE); textSize = 19f; setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
            // Kept as a field because enterSelectMode and exitSelectMode swap its text between
            // Select and Cancel.
            selectBtn = pill("Select", PeopleUi.SOFT) { toggleSelectMode() }
            addView(selectBtn)
            // clearAll works on whatever the current tab shows, not always on the whole list.
            clearBtn = pill("Clear all", PeopleUi.DANGER) { clearAll() }
            addView(clearBtn, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(8) })
        })

        // bulk-select action bar — Cancel, selected count + "Delete", shown only in selection mode.
        selectBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
            setBackgroundColor(PeopleUi.SURFACE); visibility = View.GONE
            addView(pill("Cancel", PeopleUi.SOFT) { exitSelectMode() })
            // Kept as a field so render can rewrite the count after each change to selected.
            selectCount = TextView(context).apply {
                text = "0 selected"; gravity = Gravity.CENTER
                setTextColor(PeopleUi.WHITE); textSize = 13f
            }
            addView(selectCount, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(pill("Delete", PeopleUi.DANGER, R.drawable.ic_dv_delete_sm) { deleteSelected() })
        }
        col.addView(selectBar)

        // filter tabs — All / Posts / New People
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(16), dp(4), dp(16), dp(10))
            // These key strings are the same ones tabViews, tab and filtered() compare against;
            // adding a tab needs all of them updated.
            for ((key, label) in listOf("all" to "All", "posts" to "Posts", "users" to "New People")) {
                val tv = TextView(context).apply {
                    gravity = Gravity.CENTER; textSize = 12.5f; setTypeface(typeface, Typeface.BOLD)
                    setPadding(dp(6), dp(9), dp(6), dp(9))
                    setOnClickListener { switchTab(key) }
                }
                tabViews[key] = tv
                addView(tv, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    // Only the tabs after the first get a leading gap, so the three equal-weight
                    // tabs line up with the row padding.
                    if (key != "all") marginStart = dp(8)
                })
            }
        })
        // The divider height is 1 raw pixel, not 1 dp.
        col.addView(View(this).apply { setBackgroundColor(PeopleUi.DIVIDER) },
            LinearLayout.LayoutParams(MATCH_PARENT, 1))

        // notification list + loading / empty state text
        adapter = Adapter()
        // clipToPadding false with 40dp bottom padding lets the last card scroll clear of the
        // bottom edge while the list still draws under the padding.
        rv = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@NotificationsActivity.adapter
            clipToPadding = false
            setPadding(0, dp(4), 0, dp(40))
        }
        // Shares listFrame with the list; showState and render switch visibility between this text
        // and rv, never showing both.
        stateTv = TextView(this).apply {
            gravity = Gravity.CENTER; setTextColor(PeopleUi.MUTED); textSize = 14f
            setPadding(dp(20), dp(60), dp(20), dp(60)); visibility = View.GONE
        }
        val listFrame = FrameLayout(this).apply {
            addView(rv, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(stateTv, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
        }
        // Zero height with weight 1 makes the list take all height left below the bars and tabs.
        col.addView(listFrame, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(col, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // detail page — overlays the list.
        detail = FrameLayout(this).apply {
            // Added to root after the main column so it draws on top; isClickable keeps taps on
            // the overlay from reaching cards beneath it.
            setBackgroundColor(PeopleUi.BG); visibility = View.GONE; isClickable = true
        }
        detail.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(14), dp(16), dp(10))
                // Hides the overlay only; the list state underneath is unchanged.
                addView(backButton { detail.visibility = View.GONE }, LinearLayout.LayoutParams(dp(36), dp(36)))
                addView(TextView(context).apply {
                    text = "Notification"; setTextColor(PeopleUi.WHITE); textSize = 18f
                    setTypeface(typeface, Typeface.BOLD)
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
            })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(20), dp(20), dp(20), dp(8))
                // An empty holder; showDetail replaces its child with a fresh large NotifIcon each
                // time.
                dIcon = FrameLayout(context)
                addView(dIcon, LinearLayout.LayoutParams(dp(56), dp(56)))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    dTitle = TextView(context).apply { setTextColor(PeopleUi.WHITE); textSize = 17f }
                    dTime = TextView(context).apply { setTextColor(PeopleUi.MUTED); textSize = 12f }
                    addView(dTitle)
                    addView(dTime, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(3) })
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(14) })
            })
            dPreview = TextView(context).apply {
                setTextColor(PeopleUi.SOFT); textSize = 15f
                setLineSpacing(0f, 1.2f); setPadding(dp(20), dp(12), dp(20), dp(8))
            }
            addView(dPreview)
            dActions = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(12), dp(20), dp(12))
            }
            addView(dActions)
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(detail, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Runs after the tab loop has filled tabViews; all is still empty, so every tab shows its
        // plain label.
        styleTabs()
        return root
    }

    private fun backButton(onTap: () -> Unit) = PeopleUi.backButton(this, onTap)

    /**
     * Icon, text and border share the given colour; the TextView is returned so callers can keep
     * it and change its text later.
     */
    private fun pill(text: String, color: Int, iconRes: Int? = null, onTap: () -> Unit): TextView =
        TextView(this).apply {
            this.text = text
            iconRes?.let {
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    PeopleUi.tinted(context, it, color), null, null, null)
                compoundDrawablePadding = dp(6)
            }
            setTextColor(color)
            gravity = Gravity.CENTER; textSize = 12.5f; setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(12), dp(7), dp(12), dp(7))
            background = PeopleUi.rounded(PeopleUi.SURFACE, dp(14), PeopleUi.BORDER, 1)
            setOnClickListener { onTap() }
        }

    private fun showState(msg: String) {
        // Hides the list while the message shows; render reverses this whenever the filtered list
        // is non-empty.
        stateTv.text = msg; stateTv.visibility = View.VISIBLE; rv.visibility = View.GONE
    }

    // -------- tabs ----------------------------------------------------------

    private fun styleTabs() {
        // Counts are taken from all, not from the filtered list, so every tab shows its own unread
        // count whichever tab is active.
        val unread = all.filter { !it.read }
        val counts = mapOf(
            "all" to unread.size,
            "posts" to unread.count { it.type == "post" },
            "users" to unread.count { it.type == "user_joined" },
        )
        val labels = mapOf("all" to "All", "posts" to "Posts", "users" to "New People")
        for ((key, tv) in tabViews) {
            val active = key == tab
            val n = counts[key] ?: 0
            // Example: 5 unread posts gives "Posts  5", 150 unread overall gives "All  99+", and
            // zero shows just the label.
            tv.text = labels[key] + if (n > 0) "  " + (if (n > 99) "99+" else n.toString()) else ""
            tv.setTextColor(if (active) PeopleUi.WHITE else PeopleUi.SOFT)
            tv.background = PeopleUi.rounded(
                if (active) PeopleUi.PRIMARY else PeopleUi.SURFACE, dp(12),
                if (active) PeopleUi.PRIMARY else PeopleUi.BORDER, 1)
        }
    }

    /**
     * Posts matches only the type post, not post_like or other post_* types; New People matches
     * only user_joined.
     */
    private fun filtered(): List<Notif> = when (tab) {
        "posts" -> all.filter { it.type == "post" }
        "users" -> all.filter { it.type == "user_joined" }
        else -> all
    }

    // -------- render --------------------------------------------------------

    fun render() {
        // Called after every change to all, tab, selectMode or selected, so tab counts, empty
        // state, cards and the bar count stay consistent.
        styleTabs()
        val items = filtered()
        if (items.isEmpty()) {
            showState(when (tab) {
                "posts" -> "No post notifications"
                "users" -> "No new people nearby"
                else -> "No notifications yet"
            })
        } else {
            stateTv.visibility = View.GONE; rv.visibility = View.VISIBLE
        }
        // Submitted even when empty, so rows from the previous list are cleared behind the
        // empty-state text.
        adapter.submit(items)
        // keep the bulk-select bar's count in sync as selection changes.
        selectCount.text = if (selected.isEmpty()) "0 selected" else "${selected.size} selected"
    }

    // -------- data ----------------------------------------------------------

    private suspend fun refresh(first: Boolean) {
        try {
            // On the main-scope coroutine this suspends rather than blocking; a thrown error skips
            // every assignment below, leaving all as it was.
            val list = NotificationsRepository.load(this)
            if (first) {
                // Opening the page counts as reading everything in it.
                list.forEach { it.read = true }
                // Replaced only after the read flags are set, so the first render already shows
                // everything as read.
                all = list
                // Marked read on the server too, launched separately so the list renders without
                // waiting for it.
                scope.launch { RefreshMarker(this@NotificationsActivity)() }
            } else {
                // Poll refresh: keep what's already read this visit, show new ones unread.
                val prevById = all.associateBy { it.id }
                // Example: if a was read locally and the server still reports a unread, a stays
                // read; an id not seen before keeps the server's flag.
                for (n in list) if (prevById[n.id]?.read == true) n.read = true
                all = list
            }
            loadedOnce = true
            // Also protects deleteSelected from sending ids of notifications that no longer exist.
            selected.retainAll(all.map { it.id }.toSet()) // drop selections of removed items
            render()
        } catch (e: CancellationException) {
            // Rethrown so cancelling pollJob or the scope is not swallowed by the general catch
            // below.
            throw e
        } catch (e: Exception) {
            // Only a failed first load with nothing on screen shows the error; a failed poll keeps
            // the current list silently. trim drops the trailing space when the exception has no
            // message.
            if (first && all.isEmpty()) showState("Couldn't load notifications. ${e.message ?: ""}".trim())
        }
    }

    // -------- actions -------------------------------------------------------

    private fun switchTab(t: String) { tab = t; exitSelectMode() }   // tab switch leaves selection mode

    // Card tap: toggles selection in selection mode, otherwise marks read and routes.
    private fun onCardTap(n: Notif) {
        if (selectMode) {   // selection mode: a tap toggles the card instead of routing.
            // add returns false when the id is already present, which turns the same tap into a
            // removal.
            if (!selected.add(n.id)) selected.remove(n.id)
            render(); return
        }
        // Marked read locally first; a failed server call is ignored, so the card stays read for
        // this visit.
        n.read = true
        scope.launch {
            try {
                NotificationsRepository.markRead(this@NotificationsActivity, listOf(n.id))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {}
        }
        // Rendered before navigating so the unread styling is already gone if the user comes back
        // to the list.
        render()
        // Falls back to the detail page when no route opens the notification.
        if (!NotifRoutes.open(this, n)) showDetail(n)
    }

    // remove ONE notification — optimistic remove, then one remote delete.
    private fun deleteOne(n: Notif) {
        // Removed locally before the network call; if the remote delete fails and the server still
        // returns the item, the next poll refresh brings it back.
        all = all.filter { it.id != n.id }
        selected.remove(n.id)
        render()
        scope.launch {
            try {
                NotificationsRepository.delete(this@NotificationsActivity, listOf(n.id))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {}
        }
    }

    // confirmation dialog — Yes runs onYes, No does nothing.
    private fun confirm(message: String, onYes: () -> Unit) {
        // A null listener on No just dismisses the dialog; onYes runs on the main thread from the
        // button click.
        AlertDialog.Builder(this)
            .setMessage(message)
            .setNegativeButton("No", null)
            .setPositiveButton("Yes", DialogInterface.OnClickListener { _, _ -> onYes() })
            .show()
    }

    // clear-all for the current tab, behind a confirmation dialog.
    private fun clearAll() {
        // This local shadows the coroutine scope property, so inside clearAll scope means the
        // filtered list handed to ClearAllAction.
        val scope = filtered()
        // Nothing visible on this tab means no dialog at all.
        if (scope.isEmpty()) return
        // Any tab other than all or posts gets the new-people wording.
        val label = when (tab) { "all" -> "all notifications"; "posts" -> "all post notifications"; else -> "all new people notifications" }
        confirm("Clear $label?") { ClearAllAction(scope, this)() }
    }

    // -------- selection mode ------------------------------------------------

    // Select button: toggles selection mode on/off.
    private fun toggleSelectMode() = if (selectMode) exitSelectMode() else enterSelectMode()

    private fun enterSelectMode() {
        // Starting with an empty selection means a previous session's picks never carry over.
        selectMode = true; selected.clear()
        selectBar.visibility = View.VISIBLE
        selectBtn.text = "Cancel"
        render() // shows the selection circle on every card and hides the ✕
    }

    private fun exitSelectMode() {
        // Hides the bar and restores the button text, then renders so every card shows its ✕
        // again.
        selectMode = false; selected.clear()
        selectBar.visibility = View.GONE
        selectBtn.text = "Select"
        render()
    }

    // bulk delete — confirmed, optimistic: drop locally, one remote delete for the whole batch.
    private fun deleteSelected() {
        // With nothing selected the Delete button does nothing, with no dialog.
        if (selected.isEmpty()) return
        confirm("Delete ${selected.size} notification(s)?") {
            // The ids are copied before exitSelectMode, which clears selected; reading selected
            // after that call would give an empty batch.
            val ids = selected.toList()
            // Captured now so the toast reports the batch size after selected is cleared.
            val n = ids.size
            all = all.filter { it.id !in ids.toSet() }
            // Also renders, showing the pruned list with selection mode off in one pass.
            exitSelectMode()
            // A single batch call for all ids, launched without waiting, so the toast below shows
            // at once.
            scope.launch { DeleteSelectedDeleter(this@NotificationsActivity, ids)() }
            PeopleUi.toast(this, "Deleted $n notification(s)")
        }
    }

    // -------- detail page ---------------------------------------------------
    // fills the notification's detail view (icon, title, time, message, plus a location
    // action when the notification carries location data).

    private fun showDetail(n: Notif) {
        // The previous detail icon is removed first, so opening several notifications never stacks
        // icons.
        dIcon.removeAllViews()
        // big = true gives a glyph 14dp of padding, instead of 11, inside the 56dp box.
        dIcon.addView(NotifIcon(this, 56).apply { bind(n, scope, big = true) }, FrameLayout.LayoutParams(dp(56), dp(56)))
        dTitle.text = titleText(n)
        dTime.text = timeAgo(n.time)
        dPreview.text = previewText(n)
        // Hidden when blank, which includes combined notifications, whose text already sits in the
        // title.
        dPreview.visibility = if (previewText(n).isBlank()) View.GONE else View.VISIBLE
        dActions.removeAllViews()

        // location actions — only when the notification carries location data.
        val action: String? = when {
            // location_shared needs a broadcast id or a user id; location_request needs a user id;
            // any other type gets no action button.
            n.type == "location_shared" && (n.locationBroadcastId != null || n.userId != null) -> "Locate"
            n.type == "location_request" && n.userId != null -> "View Request"
            else -> null
        }
        // The action button list is emptied above, so only this button, or none, is shown.
        if (action != null) {
            dActions.addView(TextView(this).apply {
                text = action
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    PeopleUi.tinted(context, R.drawable.ic_dv_place_sm, PeopleUi.WHITE), null, null, null)
                compoundDrawablePadding = dp(8)
                gravity = Gravity.CENTER; setTextColor(PeopleUi.WHITE); textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                setPadding(dp(16), dp(13), dp(16), dp(13))
                background = PeopleUi.rounded(PeopleUi.PRIMARY, dp(14))
                setOnClickListener {
                    PeopleUi.toast(this@NotificationsActivity, "The map is coming in a later update")
                }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        // The overlay stays up until its back arrow or system back hides it.
        detail.visibility = View.VISIBLE
    }

    // -------- adapter -------------------------------------------------------

    private inner class Adapter : RecyclerView.Adapter<VH>() {
        /**
         * The list most recently handed over by render; positions index into it.
         */
        private var items: List<Notif> = emptyList()
        /**
         * Every submit rebinds all visible rows, which is how selection, read and select-mode
         * changes reach cards already on screen.
         */
        fun submit(list: List<Notif>) { items = list; notifyDataSetChanged() }
        override fun getItemCount() = items.size

        /**
         * Builds the row shell once per holder: outer padded row, then a card with check, icon,
         * text column, thumbnail and ✕ in that order; onBindViewHolder fills it.
         */
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH {
            val ctx = parent.context
            val row = LinearLayout(ctx).apply {
                // RecyclerView.LayoutParams is set directly since the row is returned to the
                // RecyclerView without being added to a parent here.
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                setPadding(dp(10), dp(3), dp(10), dp(3))
            }
            val card = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), dp(12), dp(8), dp(12)); isClickable = true
            }
            // selection tick (selection mode only) + icon stack + texts
            val check = PeopleUi.icon(ctx, R.drawable.ic_dv_circle_outline, PeopleUi.PRIMARY, 2).apply { visibility = View.GONE }
            // Starts hidden; onBindViewHolder shows it only in selection mode and swaps the
            // outline and ticked images.
            card.addView(check, LinearLayout.LayoutParams(dp(26), dp(26)).apply { marginEnd = dp(4) })
            val iconBox = NotifIcon(ctx)
            card.addView(iconBox, LinearLayout.LayoutParams(dp(46), dp(46)))
            val textCol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            val title = TextView(ctx).apply { setTextColor(PeopleUi.WHITE); textSize = 14f; maxLines = 3; ellipsize = TextUtils.TruncateAt.END }
            val preview = TextView(ctx).apply { setTextColor(PeopleUi.SOFT); textSize = 12.5f; maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
            val time = TextView(ctx).apply { setTextColor(PeopleUi.MUTED); textSize = 11f }
            textCol.addView(title); textCol.addView(preview, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(2) })
            textCol.addView(time, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(3) })
            card.addView(textCol, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(12); marginEnd = dp(8) })
            // image thumb — placed on the RIGHT of the text.
            val thumb = ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // clipToOutline with the BACKGROUND outline provider crops the picture to the
                // rounded background's corners.
                background = PeopleUi.rounded(PeopleUi.SURFACE, dp(8)); clipToOutline = true
                outlineProvider = ViewOutlineProvider.BACKGROUND; visibility = View.GONE
            }
            card.addView(thumb, LinearLayout.LayoutParams(dp(46), dp(46)).apply { marginEnd = dp(6) })
            // per-card remove ✕ — hidden in selection mode.
            val x = PeopleUi.icon(ctx, R.drawable.ic_dv_close, PeopleUi.MUTED, 8)
            card.addView(x, LinearLayout.LayoutParams(dp(32), dp(32)))
            row.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            return VH(row, card, check, iconBox, title, preview, time, thumb, x)
        }

        /**
         * Every visual and listener is set on each bind, because holders are recycled between
         * notifications and must not keep a previous card's state.
         */
        override fun onBindViewHolder(h: VH, position: Int) {
            val n = items[position]
            // Looked up by id, so the tick survives list changes that move the card to another
            // position.
            val isSelected = n.id in selected
            // unread = a faint tinted fill; selected = a primary border.
            h.card.background = PeopleUi.rounded(
                if (!n.read) 0x1A7FFFFF else 0, dp(14),
                if (isSelected) PeopleUi.PRIMARY else 0, if (isSelected) 2 else 0)
            // The ✕ is hidden in the same state at the end of this bind, so a card shows either
            // the check or the ✕, never both.
            h.check.visibility = if (selectMode) View.VISIBLE else View.GONE
            h.check.setImageResource(if (isSelected) R.drawable.ic_dv_check_circle else R.drawable.ic_dv_circle_outline)
            // Passes the activity scope for the icon's own loading work.
            h.icon.bind(n, scope)
            h.title.text = titleText(n)
            h.preview.text = previewText(n)
            // Blank previews, including combined rows, collapse so the time sits right under the
            // title.
            h.preview.visibility = if (previewText(n).isBlank()) View.GONE else View.VISIBLE
            // unread = "•" dot before the time, in the primary colour.
            h.time.text = (if (!n.read) "• " else "") + timeAgo(n.time)
            // Colour and dot change together, so a read card shows neither.
            h.time.setTextColor(if (!n.read) PeopleUi.PRIMARY else PeopleUi.MUTED)
            // notifications with a thumbnail show it on the right.
            n.thumb?.let {
                // Cleared before loading so a recycled row does not show the previous
                // notification's picture while the new one loads.
                h.thumb.visibility = View.VISIBLE; h.thumb.setImageDrawable(null)
                // Gets the holder and the bound position along with the thumbnail value.
                scope.launch { ThumbnailLoader(it, h, position)() }
            } ?: run { h.thumb.visibility = View.GONE }
            // Hidden in selection mode, where the check takes the ✕'s role.
            h.x.visibility = if (selectMode) View.GONE else View.VISIBLE
            // Reset on every bind so the click deletes the notification now bound, not the one the
            // holder first showed.
            h.x.setOnClickListener { deleteOne(n) }
            // onCardTap decides between toggling selection and opening the notification, based on
            // selectMode at tap time.
            h.card.setOnClickListener { onCardTap(n) }
        }
    }

    /**
     * Holds direct references to the card's parts so onBindViewHolder never searches the view
     * tree.
     */
    internal class VH(
        val root: View, val card: LinearLayout, val check: ImageView, val icon: NotifIcon, val title: TextView,
        val preview: TextView, val time: TextView, val thumb: ImageView, val x: ImageView
    ) : RecyclerView.ViewHolder(root)

    /** Avatar or tinted glyph per notification type, with an optional corner badge. */
    internal class NotifIcon(ctx: Context, sizeDp: Int = 46) : FrameLayout(ctx) {
        /**
         * Avatar and glyph fill the same box; bind shows exactly one of them, and the badge sits
         * on top in the bottom-end corner.
         */
        private val avatar = AvatarView(ctx, sizeDp)
        private val glyph = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        private val badge = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        init {
            addView(avatar, LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(glyph, LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // An 18dp badge with 3dp padding keeps its icon smaller than its coloured circle.
            val b = PeopleUi.dp(ctx, 18)
            val sm = PeopleUi.dp(ctx, 3)
            badge.setPadding(sm, sm, sm, sm)
            // Every badge icon is drawn white on its coloured oval, whatever the drawable's own
            // colour.
            badge.setColorFilter(PeopleUi.WHITE)
            addView(badge, LayoutParams(b, b, Gravity.BOTTOM or Gravity.END))
        }

        fun bind(n: Notif, scope: CoroutineScope, big: Boolean = false) {
            // Unknown types still get a style, since styleFor falls back to a bell.
            val s = styleFor(n.type)
            // Post and post-like notifications show the author, falling back to the user;
            // all other types show the user.
            val isPost = n.type == "post" || n.type == "post_like"
            // For post and post_like, a missing author name or avatar falls back to the user's,
            // each checked on its own.
            val name = if (isPost) n.authorName ?: n.userName else n.userName
            val url = if (isPost) n.authorAvatar ?: n.userAvatar else n.userAvatar
            // An avatar is used only when the style allows it and either a picture URL or a name
            // exists; otherwise the type's glyph is shown.
            if (s.avatar && (url != null || name != null)) {
                avatar.visibility = View.VISIBLE; glyph.visibility = View.GONE
                // A missing name is passed as "?", so the initials never come from an empty
                // string.
                avatar.set(url, PeopleUi.initialsOf(name ?: "?", null))
            } else {
                avatar.visibility = View.GONE; glyph.visibility = View.VISIBLE
                glyph.setImageResource(s.glyph)
                // OR with 0xFF000000 sets the alpha byte to fully opaque, so the glyph is a solid
                // version of the translucent tint used for its circle.
                glyph.setColorFilter(s.tint or 0xFF000000.toInt())
                val pad = dp(if (big) 14 else 11)
                glyph.setPadding(pad, pad, pad, pad)
                glyph.background = PeopleUi.oval(s.tint)
            }
            // A badge of 0 means the style has no badge, and the view is hidden so a recycled icon
            // does not keep an old one.
            if (s.badge != 0) {
                badge.visibility = View.VISIBLE
                badge.setImageResource(s.badge)
                badge.background = PeopleUi.oval(s.badgeColor)
            } else badge.visibility = View.GONE
        }
        /**
         * Uses the view's own context, since this nested class has no access to the activity's dp
         * helper.
         */
        private fun dp(v: Int) = PeopleUi.dp(context, v)
    }

    /**
     * glyph and badge are drawable ids, badge 0 meaning none; tint and badgeColor are ARGB
     * colours; avatar says whether a person's picture may replace the glyph.
     */
    private class IconStyle(val glyph: Int, val tint: Int, val badge: Int, val badgeColor: Int, val avatar: Boolean)

    companion object {
        private const val GREEN = 0xFF00CC88.toInt()
        private const val RED = 0xFFFF2D55.toInt()
        private const val YELLOW = 0xFFFFC107.toInt()
        private const val TEAL = 0xFF00B894.toInt()
        // translucent icon background fills
        private const val T_PRIMARY = 0x268C36FF
        private const val T_GREEN = 0x2600CC88
        private const val T_RED = 0x26FF2D55
        private const val T_YELLOW = 0x26FFC107
        private const val T_TEAL = 0x2600B894

        /**
         * The single entry point; it starts the activity with no extras, and the page loads
         * everything itself.
         */
        fun open(ctx: Context) = ctx.startActivity(Intent(ctx, NotificationsActivity::class.java))

        // A plain title that the preview starts with: the preview alone carries the full text.
        private fun isCombined(n: Notif): Boolean =
            !n.title.contains("<") && n.title.isNotBlank() && n.preview.startsWith(n.title)

        /**
         * The bold span covers title.length characters of the preview, which is valid because
         * isCombined only holds when the preview starts with the title.
         */
        private fun titleText(n: Notif): CharSequence {
            // combined rows: show the preview with the title prefix in bold.
            if (isCombined(n)) {
                // Example: title "New post" and preview "New post: hello" give one line with "New
                // post" in bold.
                val sp = SpannableString(n.preview)
                sp.setSpan(StyleSpan(Typeface.BOLD), 0, n.title.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                return sp
            }
            // name spans in the title render as bold.
            @Suppress("DEPRECATION")
            return Html.fromHtml(
                n.title.replace("<span class=\"notif-name\">", "<b>").replace("</span>", "</b>"))
        }

        /**
         * Combined rows return an empty preview so the same words are not shown twice.
         */
        private fun previewText(n: Notif): String =
            if (isCombined(n)) ""
            else n.preview

        // icon style per type.
        private fun styleFor(t: String): IconStyle = when (t) {
            "post" -> IconStyle(R.drawable.ic_dv_article, T_PRIMARY, R.drawable.ic_dv_article, PeopleUi.PRIMARY, true)
            "post_like" -> IconStyle(R.drawable.ic_dv_heart, T_RED, R.drawable.ic_dv_heart, RED, true)
            "post_repost" -> IconStyle(R.drawable.ic_dv_repeat, T_PRIMARY, R.drawable.ic_dv_repeat, PeopleUi.PRIMARY, true)
            "post_comment", "spot_comment_reply" ->
                IconStyle(R.drawable.ic_dv_chat, T_PRIMARY, R.drawable.ic_dv_chat, PeopleUi.PRIMARY, true)
            "comment_reply", "spot_comment" ->
                IconStyle(R.drawable.ic_dv_chat, T_PRIMARY, R.drawable.ic_dv_chat, PeopleUi.PRIMARY, true)
            "video_comment", "video_comment_reply" ->
                IconStyle(R.drawable.ic_dv_chat, T_PRIMARY, R.drawable.ic_dv_chat, PeopleUi.PRIMARY, true)
            "video_like" -> IconStyle(R.drawable.ic_dv_heart, T_RED, R.drawable.ic_dv_heart, RED, true)
            "user_joined" -> IconStyle(R.drawable.ic_dv_person_add, T_GREEN, R.drawable.ic_dv_add, GREEN, true)
            "new_follower" -> IconStyle(R.drawable.ic_dv_person_add, T_PRIMARY, R.drawable.ic_dv_add, PeopleUi.PRIMARY, true)
            "mention" -> IconStyle(R.drawable.ic_dv_at, T_PRIMARY, R.drawable.ic_dv_at, PeopleUi.PRIMARY, true)
            "creator_post" -> IconStyle(R.drawable.ic_dv_article, T_PRIMARY, R.drawable.ic_dv_check, PeopleUi.PRIMARY, true)
            "creator_video" -> IconStyle(R.drawable.ic_dv_videocam, T_PRIMARY, R.drawable.ic_dv_check, PeopleUi.PRIMARY, true)
            "admin_broadcast" -> IconStyle(R.drawable.ic_dv_bell, T_PRIMARY, 0, 0, false)
            "location_request" -> IconStyle(R.drawable.ic_dv_place, T_TEAL, 0, 0, false)
            "location_shared" -> IconStyle(R.drawable.ic_dv_place, T_TEAL, 0, 0, false)
            "event_interest", "event_shared" -> IconStyle(R.drawable.ic_dv_event, T_PRIMARY, 0, 0, false)
            "live_started", "live_invite", "live_hand_raised" ->
                IconStyle(R.drawable.ic_dv_live, T_RED, R.drawable.ic_dv_play, RED, true)
            "wallet_credit", "live_ticket_sold" -> IconStyle(R.drawable.ic_dv_arrow_down, T_GREEN, 0, 0, false)
            "wallet_debit" -> IconStyle(R.drawable.ic_dv_arrow_up, T_RED, 0, 0, false)
            "reward_approved", "reward_ready" -> IconStyle(R.drawable.ic_dv_trophy, T_YELLOW, 0, 0, false)
            "reward_rejected" -> IconStyle(R.drawable.ic_dv_close, T_RED, 0, 0, false)
            "reward_submitted", "challenge_progress", "paid_class_milestone" ->
                IconStyle(R.drawable.ic_dv_trophy, T_YELLOW, 0, 0, false)
            "gift_received" -> IconStyle(R.drawable.ic_dv_star, T_YELLOW, 0, 0, false)
            "subscription_activated" -> IconStyle(R.drawable.ic_dv_star, T_PRIMARY, 0, 0, false)
            "memory_anniversary" -> IconStyle(R.drawable.ic_dv_history, T_PRIMARY, 0, 0, false)
            else -> IconStyle(R.drawable.ic_dv_bell, T_GREEN, 0, 0, false)
        }

        /**
         * Takes only the first 19 characters, date and time to the second, and reads them as UTC,
         * so fractional seconds and any zone suffix are ignored.
         */
        private fun parseTime(iso: String?): Long? = try {
            // A null or too-short value gives null, which timeAgo turns into an empty string.
            if (iso == null || iso.length < 19) null
            else SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(iso.substring(0, 19))?.time
        } catch (_: Exception) { null }

        /**
         * Parses the timestamp, takes whole seconds elapsed, and picks the largest unit that fits.
         */
        fun timeAgo(iso: String?): String {
            val t = parseTime(iso) ?: return ""
            // Integer division rounds down; a timestamp in the future gives a negative value and
            // so shows Just now.
            val d = (System.currentTimeMillis() - t) / 1000
            return when {
                d < 60 -> "Just now"
                // Example: 90 seconds gives 1m ago, and 3599 seconds gives 59m ago.
                d < 3600 -> "${d / 60}m ago"
                d < 86400 -> "${d / 3600}h ago"
                // Example: 200000 seconds gives 2d ago; at 604800 seconds or more the row shows a
                // month and day in the device's locale.
                d < 86400 * 7 -> "${d / 86400}d ago"
                else -> SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(t))
            }
        }
    }
}
