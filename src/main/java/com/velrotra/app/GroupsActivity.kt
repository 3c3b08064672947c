/*
 * Lists the public groups a user can join, filtered live by a search box. `onCreate` builds the
 * search field, a status label and an empty list, and closes at once when nobody is signed in.
 * Each resume launches `load`, which fetches my group ids and then the public groups, marks the
 * data as loaded and calls `render`. `render` rebuilds every row from `groups` and the current
 * query. `join` changes a group's `state` in place and renders again, so the row's button follows
 * without a reload.
 */
package com.velrotra.app

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Public groups to join: open groups are joined at once, the others get a join request. Groups I'm
 * in open their chat. Group info returns here after leaving or deleting a group.
 */
class GroupsActivity : GroupScreen() {

    /**
     * Replaced on each successful load. `join` changes one entry's `state` directly, and `render`
     * reads it from here.
     */
    private var groups: List<GroupRepository.PublicGroup> = emptyList()
    /**
     * False until the first load succeeds. `render` draws nothing before that, and load errors
     * appear only while it is still false.
     */
    private var loaded = false
    private lateinit var search: EditText
    private lateinit var listBox: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before any view is built, so the `lateinit` views stay unset for a screen that
        // is closing.
        if (SessionStore.userId(this) == null) { finish(); return }
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK

        val root = vbox().apply { setBackgroundColor(Color.BLACK) }
        root.addView(header("Groups", "Public groups you can join"))
        val body = vbox().apply { setPadding(dp(16), dp(8), dp(16), dp(28)) }
        search = field("Search groups")
        // Each edit filters the list already loaded; typing makes no network call.
        search.doAfterTextChanged { render() }
        body.addView(search, lp(MATCH, WRAP).m(this, 0, 0, 0, 12))
        status = label("Loading…", 14f, "#9C97B0").apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(40), 0, dp(40))
        }
        body.addView(status, lp(MATCH, WRAP))
        listBox = vbox()
        body.addView(listBox, lp(MATCH, WRAP))
        root.addView(NestedScrollView(this).apply {
            isFillViewport = true
            addView(body, FrameLayout.LayoutParams(MATCH, WRAP))
        }, lp(MATCH, 0, 1f))
        setContentView(root)
    }

    /** Loads on every resume, so a group joined or left elsewhere shows its new state. */
    override fun onResume() {
        super.onResume()
        // Each resume starts its own load in `lifecycleScope`, which cancels it if the screen is
        // destroyed.
        lifecycleScope.launch { load() }
    }

    private suspend fun load() {
        try {
            val mine = GroupRepository.myGroups(this).filter { !it.isInvite }.map { it.id }.toSet()
            groups = GroupRepository.publicGroups(this, mine)
            loaded = true
            render()
        } catch (e: Exception) {
            // Cancellation is thrown on, so a load cut short by the screen closing ends quietly
            // instead of showing an error.
            if (e is CancellationException) throw e
            // When `Ui.handleSessionExpired` reports it has dealt with the error, nothing more is
            // shown here.
            if (Ui.handleSessionExpired(this, e)) return
            // A failed reload keeps the groups already shown.
            if (!loaded) {
                status.text = if (Net.isOfflineError(e)) "You're offline.\nGroups will appear when you connect."
                    else "Couldn't load groups."
                status.visibility = View.VISIBLE
            }
        }
    }

    private fun render() {
        if (!loaded) return
        // The query is trimmed and matched ignoring case against the name or the description, so "
        // math " finds "Mathematics".
        val q = search.text.toString().trim()
        val shown = if (q.isEmpty()) groups else groups.filter {
            it.name.contains(q, ignoreCase = true) || it.description.contains(q, ignoreCase = true)
        }
        listBox.removeAllViews()
        shown.forEach { listBox.addView(row(it)) }
        // The text depends on whether a query is typed, but the label only shows when no row
        // matched.
        status.text = if (q.isNotEmpty()) "No results for \"$q\"" else "No public groups yet."
        status.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun row(g: GroupRepository.PublicGroup): View = hbox().apply {
        background = shape("#14101F", 16)
        setPadding(dp(14), dp(12), dp(12), dp(12))
        layoutParams = lp(MATCH, WRAP).m(this@GroupsActivity, 0, 0, 0, 10)
        addView(groupAvatar(g.avatarUrl, g.name, 50))
        val col = vbox()
        col.addView(label(g.name, 15.5f, "#FFFFFF", true, 1))
        col.addView(label(GroupUi.privacyLabel(g.privacy), 12f, "#B388FF", true, 1), lp(MATCH, WRAP).m(this@GroupsActivity, 0, 3, 0, 0))
        if (g.description.isNotBlank()) {
            col.addView(label(g.description, 12.5f, "#9C97B0", false, 2), lp(MATCH, WRAP).m(this@GroupsActivity, 0, 3, 0, 0))
        }
        addView(col, lp(0, WRAP, 1f).m(this@GroupsActivity, 12, 0, 8, 0))
        // "member" gets an Open chip and a tappable row. "requested" gets a chip that does
        // nothing. Any other state gets Join for "public_open" or Request for other privacy
        // values.
        when (g.state) {
            "member" -> {
                addView(chip("Open", "#1F1B2E", "#B388FF", 12f))
                setOnClickListener { GroupChatActivity.open(this@GroupsActivity, g.id) }
            }
            "requested" -> addView(chip("Requested", "#1F1B2E", "#9C97B0", 12f))
            else -> {
                val action = chip(if (g.privacy == "public_open") "Join" else "Request", "#8C36FF", "#FFFFFF", 12f).apply {
                    isClickable = true
                }
                action.setOnClickListener { join(g, action) }
                addView(action)
            }
        }
    }

    private fun join(g: GroupRepository.PublicGroup, button: TextView) {
        // Dims and disables the button while the call runs, so a second tap can't send a second
        // join. Only the failure path turns it back on; on success `render` replaces the row.
        button.isEnabled = false
        button.alpha = 0.6f
        lifecycleScope.launch {
            try {
                val result = GroupRepository.join(this@GroupsActivity, g.id)
                // The rpc answers whether a request was filed or the group was joined.
                val requested = result.contains("request", ignoreCase = true) || result.contains("pending", ignoreCase = true)
                g.state = if (requested) "requested" else "member"
                Ui.toast(this@GroupsActivity, if (requested) "Request sent to the admins of ${g.name}" else "You joined ${g.name}")
                render()
                // Only a direct join opens the chat; a request stays on this list.
                if (!requested) GroupChatActivity.open(this@GroupsActivity, g.id)
            } catch (e: Exception) {
                button.isEnabled = true
                button.alpha = 1f
                fail(e, "Couldn't join ${g.name}")
            }
        }
    }
}
