/*
 * Renders a feed of posts in a RecyclerView, matching list updates by post id and comparing their
 * contents with equals. Each bind calls the constructor lambdas to read the current user id, the
 * followed ids and the view-count setting, so these are read fresh on every bind. onBindViewHolder
 * builds the whole row from one Post: anonymity, badge, meta line, repost header, media grid,
 * timetable and action counts. Every tap goes to the Callbacks implementation, and no post state
 * is changed in this code. Attaching a row to the window reports its post as seen.
 */
package com.velrotra.app

import android.content.Context
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.velrotra.app.databinding.ItemPostBinding

/**
 * The three lambdas run on each bind, not once. A changed user, follow set or views setting only
 * shows on rows bound after the change.
 */
class PostAdapter(
    private val meId: () -> String,
    private val following: () -> Set<String>,
    private val showViews: () -> Boolean,
    private val cb: Callbacks,
) : ListAdapter<PostsRepository.Post, PostAdapter.VH>(DIFF) {

    /**
     * Every callback gets the Post object that was captured when the row was bound. If the list
     * changes but the row is not rebound, the callback still gets the older object.
     */
    interface Callbacks {
        fun onLike(post: PostsRepository.Post)
        fun onSave(post: PostsRepository.Post)
        fun onComments(post: PostsRepository.Post)
        fun onMenu(post: PostsRepository.Post)
        fun onAuthor(userId: String)
        fun onFollow(author: PostsRepository.Author)
        fun onMedia(items: List<MediaItem>, index: Int)
        /** Called each time a post's view is attached to the window. */
        fun onSeen(post: PostsRepository.Post)
    }

    class VH(val b: ItemPostBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemPostBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        /**
         * The circle clip is applied once here because the wrapper view is reused across later
         * binds.
         */
        PostUi.circleClip(binding.avatarWrap)
        return VH(binding)
    }

    /**
     * This runs on every attach, including when a row scrolls back into view, so onSeen can fire
     * many times for one post. NO_POSITION skips holders that no longer map to an adapter item.
     */
    override fun onViewAttachedToWindow(holder: VH) {
        val pos = holder.bindingAdapterPosition
        if (pos != RecyclerView.NO_POSITION) cb.onSeen(getItem(pos))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val p = getItem(position)
        val b = holder.b
        val mine = p.userId == meId()
        // Anonymity hides the author only from other users. For example, an anonymous post with
        // userId equal to meId gives asAnon false, so the owner sees "Me" with an ANONYMOUS badge.
        val asAnon = p.anonymous && !mine

        // avatar + name
        if (asAnon) {
            // The text is cleared because a reused holder could still show the previous author's
            // avatar text.
            b.avatarAnon.visibility = View.VISIBLE
            b.avatarImage.visibility = View.GONE
            b.avatarText.text = ""
        } else {
            b.avatarAnon.visibility = View.GONE
            PostUi.bindAvatar(b.avatarText, b.avatarImage, p.author)
        }
        // Does nothing for anonymous rows or a blank author id, so those rows never open a
        // profile.
        val openAuthor = {
            if (!asAnon && p.author.id.isNotBlank()) cb.onAuthor(p.author.id)
        }
        b.avatarWrap.setOnClickListener { openAuthor() }
        b.name.setOnClickListener { openAuthor() }
        // The anonymous check comes first, so an anonymous post from someone else never shows the
        // author's name.
        b.name.text = when {
            asAnon -> "Anonymous"
            mine -> "Me"
            else -> p.author.name
        }

        // inline follow (creators)
        val showFollow = !asAnon && !mine && p.author.creatorMode && p.author.id.isNotBlank()
        // The follow link appears only on another user's non-anonymous post whose author has
        // creatorMode and a non-blank id.
        if (showFollow) {
            val isFollowing = p.author.id in following()
            b.follow.visibility = View.VISIBLE
            b.follow.text = if (isFollowing) "· Following" else "· Follow"
            b.follow.setTextColor(ContextCompat.getColor(b.root.context,
                if (isFollowing) R.color.text_secondary else R.color.accent_light))
            b.follow.setOnClickListener { cb.onFollow(p.author) }
        } else {
            b.follow.visibility = View.GONE
        }

        // badge
        val badge = when {
            // Only the owner sees ANONYMOUS. OFFICIAL needs asAnon to be false, so an anonymous
            // system post shows no badge to other users.
            p.anonymous && mine -> "ANONYMOUS"
            !asAnon && p.author.isSystem -> "OFFICIAL"
            else -> null
        }
        b.badge.visibility = if (badge != null) View.VISIBLE else View.GONE
        b.badge.text = badge ?: ""

        // meta line
        val who = when {
            else -> {
                // The sub-line stays empty for anonymous or system authors. Otherwise it joins the
                // non-blank values of school and cls; for example, a blank cls leaves only the
                // school, with no separator.
                val sub = if (asAnon || p.author.isSystem) ""
                else listOf(p.author.school, p.author.cls).filter { it.isNotBlank() }.joinToString(" · ")
                sub
            }
        }
        val meta = NotificationsActivity.timeAgo(p.createdAt) + " " + PostsRepository.visibilityEmoji(p.visibility)
        // When who is empty, no leading " · " is added before the time and visibility text.
        b.meta.text = if (who.isEmpty()) meta else "$who · $meta"

        b.hiddenNote.visibility = if (p.hidden) View.VISIBLE else View.GONE

        // content (+ reposted-from header) with mentions
        var body = p.content
        // The header is reset before the check because a reused holder may still show a previous
        // repost header.
        b.repostHeader.visibility = View.GONE
        if (body.startsWith("🔁 Reposted from")) {
            // The split happens at the first blank line only. For example, "🔁 Reposted from
            // A\n\nhi" gives the header "🔁 Reposted from A" and the body "hi". With no blank line,
            // the body becomes empty and the content view is hidden.
            val parts = body.split("\n\n", limit = 2)
            b.repostHeader.visibility = View.VISIBLE
            b.repostHeader.text = "🔁 " + parts[0].removePrefix("🔁 ")
            body = parts.getOrElse(1) { "" }
        }
        b.content.visibility = if (body.isBlank()) View.GONE else View.VISIBLE
        // Taps on mentions call onAuthor with whatever id Mentions passes to the lambda.
        Mentions.bind(b.content, b.root.context, "post", p.id, body) { cb.onAuthor(it) }

        bindMedia(b, p)
        bindTimetable(b, p)

        // actions — icon + count
        b.commentBtn.text = p.commentCount.toString()
        PostUi.tint(b.commentBtn, R.drawable.ic_comment, R.color.text_secondary)
        b.commentBtn.setOnClickListener { cb.onComments(p) }

        b.likeBtn.text = p.likeCount.toString()
        PostUi.tint(b.likeBtn,
            if (p.likedByMe) R.drawable.ic_heart_filled else R.drawable.ic_heart,
            if (p.likedByMe) R.color.like_pink else R.color.text_secondary)
        // The pop animation plays only when liking; unliking gives a haptic tick instead.
        // likedByMe is the value from bind time, so the row's look updates only after a rebind.
        b.likeBtn.setOnClickListener {
            if (!p.likedByMe) PostUi.pop(it)
            else it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            cb.onLike(p)
        }

        // views (own posts only) = likes + view count
        if (mine && showViews()) {
            // Shown only on the user's own posts when showViews() is true. The number is likes
            // plus views; for example, 3 likes and 40 views shows 43.
            b.viewsBtn.visibility = View.VISIBLE
            b.viewsBtn.text = (p.likeCount + p.viewCount).toString()
            PostUi.tint(b.viewsBtn, R.drawable.ic_eye, R.color.text_secondary)
        } else b.viewsBtn.visibility = View.GONE

        b.saveBtn.text = p.saveCount.toString()
        PostUi.tint(b.saveBtn,
            if (p.savedByMe) R.drawable.ic_bookmark_filled else R.drawable.ic_bookmark,
            if (p.savedByMe) R.color.accent_light else R.color.text_secondary)
        // Same pattern as like: pop when saving, haptic when unsaving, then onSave with the bound
        // post.
        b.saveBtn.setOnClickListener {
            if (!p.savedByMe) PostUi.pop(it)
            else it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            cb.onSave(p)
        }

        b.menu.setOnClickListener { cb.onMenu(p) }
    }

    /**
     * Rebuilds the grid from scratch on each bind, keeping only image and video items. One item
     * fills the full width at 300dp, two sit side by side at 200dp, and three or more use one
     * large left cell with two stacked right cells at 260dp.
     */
    private fun bindMedia(b: ItemPostBinding, p: PostsRepository.Post) {
        b.mediaGrid.removeAllViews()
        val items = p.media.filter { it.type == "image" || it.type == "video" }
        if (items.isEmpty()) { b.mediaGrid.visibility = View.GONE; return }
        b.mediaGrid.visibility = View.VISIBLE
        val gap = b.mediaGrid.dp(2)

        // Builds one framed thumbnail for items[idx]. A video gets a play icon on top. If extra is
        // positive, an overlay and a "+N" label are added.
        fun cell(grid: LinearLayout, idx: Int, extra: Int = 0): View {
            val ctx: Context = grid.context
            val wrap = FrameLayout(ctx).apply { setBackgroundColor(0xFF1A1A1A.toInt()) }
            val img = ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = if (items[idx].type == "video") "Video" else "Photo"
            }
            wrap.addView(img, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            val m = items[idx]
            if (m.type == "image" || m.type == "video") {
                img.load(Media.thumb(m, 700)) { crossfade(true) }
            }
            if (m.type == "video") {
                val play = ImageView(ctx).apply { setImageResource(R.drawable.ic_play_overlay) }
                wrap.addView(play, FrameLayout.LayoutParams(wrap.dp(48), wrap.dp(48),
                    android.view.Gravity.CENTER))
            }
            if (extra > 0) {
                wrap.addView(View(ctx).apply { setBackgroundColor(0x88000000.toInt()) },
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT))
                wrap.addView(TextView(ctx).apply {
                    text = "+$extra"; setTextColor(0xFFFFFFFF.toInt()); textSize = 24f
                    setTypeface(typeface, Typeface.BOLD)
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
            }
            // The callback gets the filtered list, so idx matches the position among images and
            // videos, not within p.media.
            wrap.setOnClickListener { cb.onMedia(items, idx) }
            return wrap
        }

        when {
            items.size == 1 -> b.mediaGrid.addView(cell(b.mediaGrid, 0),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, b.mediaGrid.dp(300)))
            items.size == 2 -> {
                val row = LinearLayout(b.mediaGrid.context).apply { orientation = LinearLayout.HORIZONTAL }
                repeat(2) { i ->
                    val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    // Only the first cell gets an end margin, so a single gap separates the two
                    // cells.
                    if (i == 0) lp.marginEnd = gap
                    row.addView(cell(row, i), lp)
                }
                b.mediaGrid.addView(row, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, b.mediaGrid.dp(200)))
            }
            else -> {
                val grid = LinearLayout(b.mediaGrid.context).apply { orientation = LinearLayout.HORIZONTAL }
                grid.addView(cell(grid, 0), LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply { marginEnd = gap })
                val right = LinearLayout(b.mediaGrid.context).apply { orientation = LinearLayout.VERTICAL }
                right.addView(cell(right, 1), LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { bottomMargin = gap })
                // Only the third visible cell counts the hidden items. For example, 5 items shows
                // "+2", and exactly 3 items gives extra 0 with no overlay.
                right.addView(cell(right, 2, extra = items.size - 3),
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
                grid.addView(right, LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f))
                b.mediaGrid.addView(grid, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, b.mediaGrid.dp(260)))
            }
        }
    }

    /**
     * The timetable is shown only for posts of type "timetable" that have at least one entry. Its
     * views are rebuilt on each bind.
     */
    private fun bindTimetable(b: ItemPostBinding, p: PostsRepository.Post) {
        b.timetable.removeAllViews()
        if (p.type != "timetable" || p.timetable.isEmpty()) {
            b.timetableScroll.visibility = View.GONE; return
        }
        b.timetableScroll.visibility = View.VISIBLE
        val ctx = b.timetable.context
        val school = listOf("Monday","Tuesday","Wednesday","Thursday","Friday")
        // Monday to Friday are always shown, while weekend days appear only if some entry falls on
        // them. For example, a single Sunday entry gives Monday to Friday plus Sunday, without
        // Saturday.
        val days = (school + listOf("Saturday","Sunday"))
            .filter { it in school || p.timetable.any { t -> t.day == it } }
        days.forEach { day ->
            val col = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.field_bg)
                setPadding(b.timetable.dp(10), b.timetable.dp(8), b.timetable.dp(10), b.timetable.dp(8))
            }
            col.addView(TextView(ctx).apply {
                // The header uses the first three letters in upper case, for example "MON".
                text = day.take(3).uppercase(); setTextColor(ContextCompat.getColor(ctx, R.color.accent_light))
                textSize = 12f; setTypeface(typeface, Typeface.BOLD)
            })
            val entries = p.timetable.filter { it.day == day }
            // A day with no entries shows a "-" placeholder so its column is never empty.
            if (entries.isEmpty()) col.addView(TextView(ctx).apply {
                text = "-"; setTextColor(ContextCompat.getColor(ctx, R.color.text_muted))
            })
            entries.forEach { t ->
                col.addView(TextView(ctx).apply {
                    // The time goes on a second line only when it is neither null nor blank.
                    text = if (t.time.isNullOrBlank()) t.subject else "${t.subject}\n${t.time}"
                    textSize = 13f; setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
                    setPadding(0, b.timetable.dp(6), 0, 0)
                })
            }
            // Every day column has a fixed width of 104dp, and the columns sit inside
            // timetableScroll.
            b.timetable.addView(col, LinearLayout.LayoutParams(b.timetable.dp(104),
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = b.timetable.dp(6) })
        }
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<PostsRepository.Post>() {
            // Rows are matched by post id, so a post whose id is unchanged updates in place
            // instead of being removed and reinserted.
            override fun areItemsTheSame(a: PostsRepository.Post, b: PostsRepository.Post) = a.id == b.id
            // Contents are compared with equals on Post; any difference it reports causes that row
            // to be rebound.
            override fun areContentsTheSame(a: PostsRepository.Post, b: PostsRepository.Post) = a == b
        }
    }
}
