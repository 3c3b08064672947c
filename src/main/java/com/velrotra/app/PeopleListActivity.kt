/*
 * Shows one user's followers or following list, built entirely in code. onCreate checks the
 * session and the target user, lays out the screen, and shows any cached list for the same mode
 * and user. It then warms up the follow chips and calls load(), which fetches ids, then people,
 * and replaces both the cache entry and the shown list. The adapter reads the shared people field,
 * and show() is the only place that replaces it and updates the empty-state label. A failed load
 * shows a full-screen message when nothing is on screen; otherwise it shows a toast and keeps the
 * current rows.
 */
package com.velrotra.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Followers or following of a user (creator_follows), built in code. Each row has a follow chip
 * for creators; a tap opens the profile.
 */
class PeopleListActivity : AppCompatActivity() {

    /**
     * Builds the launch intent; onCreate treats any mode other than exactly "following" as
     * followers.
     */
    companion object {
        /** [mode] is "followers" or "following". */
        fun intent(ctx: Context, mode: String, userId: String): Intent =
            Intent(ctx, PeopleListActivity::class.java).putExtra("mode", mode).putExtra("userId", userId)
    }

    /**
     * Both are set in onCreate only after the session and userId checks pass, and they form
     * cacheKey.
     */
    private lateinit var mode: String
    private lateinit var userId: String
    private lateinit var list: RecyclerView
    private lateinit var status: TextView
    /**
     * The adapter's only data source; show() replaces it whole and then notifies the adapter.
     */
    private var people: List<FollowRepository.Person> = emptyList()

    /** peopleCache key: one list per mode and user. */
    private val cacheKey get() = "$mode:$userId"

    /**
     * Each row has a fixed child order: avatar at index 0, a text column at index 1 (name, then
     * meta) and the follow chip at index 2. onBindViewHolder finds views by these indices and
     * casts them, so reordering the children here breaks binding.
     */
    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = people.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val ctx = parent.context
            val row = ctx.hbox().apply {
                setPadding(ctx.dp(16), ctx.dp(10), ctx.dp(16), ctx.dp(10))
                layoutParams = RecyclerView.LayoutParams(MATCH, WRAP)
                isClickable = true; isFocusable = true
            }
            row.addView(AvatarView(ctx, 44))
            val texts = ctx.vbox().apply { layoutParams = lp(0, WRAP, 1f).m(ctx, 12, 0, 8, 0) }
            // The labels start empty and are filled per person in onBindViewHolder.
            texts.addView(ctx.label("", 15f, bold = true, maxLines = 1))
            texts.addView(ctx.label("", 12.5f, "#9C97B0", maxLines = 1).apply {
                layoutParams = lp(MATCH, WRAP).m(ctx, 0, 3, 0, 0)
            })
            row.addView(texts)
            row.addView(ctx.label("", 13f, bold = true).apply {
                background = ctx.shape("#1F1B2E", 14, "#2E2547")
                gravity = Gravity.CENTER
            })
            // The holder keeps no view references; binding looks children up by index.
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val p = people[position]
            val row = holder.itemView as LinearLayout
            val texts = row.getChildAt(1) as LinearLayout
            (row.getChildAt(0) as AvatarView).set(p.avatarUrl, p.initials)
            (texts.getChildAt(0) as TextView).text = p.name
            // School and, for creators, their follower count; blank parts are dropped.
            val meta = listOfNotNull(
                p.school,
                if (p.creator) "${CreatorStats.fmt(p.followerCount)} followers" else null,
            ).filter { it.isNotBlank() }.joinToString(" · ")
            (texts.getChildAt(1) as TextView).apply {
                // With school "Hill High" and a non-creator, this shows "Hill High". With both
                // parts blank or null, the bio is shown instead, and with no bio the line is
                // hidden.
                text = meta.ifEmpty { p.bio.orEmpty() }
                visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            // The chip is rebound on every bind because recycled rows may have shown another
            // person.
            FollowChip.bind(this@PeopleListActivity, row.getChildAt(2) as TextView, lifecycleScope, p.id, p.creator)
            // The listener is replaced on every bind so a recycled row opens the person it
            // currently shows.
            row.setOnClickListener { ViewProfileActivity.open(this@PeopleListActivity, p.id) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session or a target user the screen closes before anything is built.
        if (SessionStore.userId(this) == null) { finish(); return }
        userId = intent.getStringExtra("userId") ?: run { finish(); return }
        // This normalises mode to one of two values, so the title, empty text and cache key can
        // only take two forms.
        mode = if (intent.getStringExtra("mode") == "following") "following" else "followers"

        // The layout draws under the system bars; the insets listener below adds the needed
        // padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT

        val root = vbox().apply { setBackgroundColor(Color.parseColor("#14101F")) }
        val header = hbox().apply { setPadding(dp(12), dp(12), dp(12), dp(12)) }
        header.addView(iconButton(R.drawable.legal_ic_back, desc = "Back") { finish() })
        header.addView(label(if (mode == "following") "Following" else "Followers", 20f, bold = true).apply {
            layoutParams = lp(0, WRAP, 1f).m(this@PeopleListActivity, 12, 0, 0, 0)
        })
        root.addView(header, lp(MATCH, WRAP))

        list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@PeopleListActivity)
            adapter = this@PeopleListActivity.adapter
            // Lets rows scroll through the bottom padding that the insets listener adds.
            clipToPadding = false
        }
        // Overlays the list and stays visible until show() receives a non-empty list or load()
        // fails.
        status = label("Loading…", 14f, "#9C97B0").apply { gravity = Gravity.CENTER }
        val body = FrameLayout(this).apply {
            addView(list, FrameLayout.LayoutParams(MATCH, MATCH))
            addView(status, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER).apply {
                leftMargin = dp(24); rightMargin = dp(24)
            })
        }
        root.addView(body, lp(MATCH, 0, 1f))
        setContentView(root)
        // Keeps the status-bar icons light against the dark background.
        WindowCompat.getInsetsController(window, root).isAppearanceLightStatusBars = false

        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The header moves down by the status-bar height, and the list ends above the
            // navigation bar.
            header.setPadding(dp(12), bars.top + dp(12), dp(12), dp(12))
            list.setPadding(0, 0, 0, bars.bottom + dp(16))
            insets
        }

        // A list seen earlier in this session shows at once while the fresh one loads.
        FollowRepository.peopleCache[cacheKey]?.let { show(it) }
        // Chips read the viewer's following set, so they are redrawn once it is warmed up.
        FollowChip.preload(this, lifecycleScope) { adapter.notifyDataSetChanged() }
        load()
    }

    private fun show(list: List<FollowRepository.Person>) {
        people = list
        adapter.notifyDataSetChanged()
        // The empty-state text is always set, but it is only made visible when the list is empty.
        status.text = if (mode == "following") "Not following anyone yet" else "No followers yet"
        status.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun load() {
        lifecycleScope.launch {
            try {
                // The ids are fetched first, then loadPeople resolves them into people in a second
                // call.
                val ids = if (mode == "following") FollowRepository.followingIds(this@PeopleListActivity, userId)
                else FollowRepository.followerIds(this@PeopleListActivity, userId)
                val list = FollowRepository.loadPeople(this@PeopleListActivity, ids)
                // The cache is updated before showing, so reopening the screen starts with this
                // list.
                FollowRepository.peopleCache[cacheKey] = list
                show(list)
            } catch (e: CancellationException) {
                // Rethrowing lets the coroutine cancel normally when the lifecycle ends, instead
                // of reporting the cancellation as a load error.
                throw e
            } catch (e: Exception) {
                // When the session-expiry handler takes the error, nothing else is shown.
                if (Ui.handleSessionExpired(this@PeopleListActivity, e)) return@launch
                // If cached or earlier rows are already on screen, they stay, and only a toast
                // reports the failure.
                if (people.isEmpty()) {
                    status.text = Net.message(e, "Couldn't load. Try again.")
                    status.visibility = View.VISIBLE
                } else Ui.toast(this@PeopleListActivity, Net.message(e, "Couldn't refresh the list"))
            }
        }
    }
}
