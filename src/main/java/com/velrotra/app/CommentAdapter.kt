/*
 * Binds a prepared flat list of comment rows to views, indenting replies and showing per-row
 * actions. The rows are built by the caller and handed over whole through submit. Every tap goes
 * out through Callbacks, and the caller then rebuilds the rows, for example after toggling
 * replies. Because views are recycled, each optional view has its visibility set on both branches.
 */
package com.velrotra.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.velrotra.app.databinding.ItemCommentBinding

/**
 * Flattened comment list: roots plus (when expanded) their replies. Replies get a
 * deeper indent.
 */
class CommentAdapter(
    private val meId: () -> String,
    private val cb: Callbacks
) : RecyclerView.Adapter<CommentAdapter.VH>() {

    /**
     * The adapter only reports taps here and changes no data itself.
     */
    interface Callbacks {
        fun onImage(url: String)
        fun onReply(c: PostsRepository.Comment)
        fun onToggleReplies(rootId: String)
        fun onAuthor(userId: String)
        fun onDelete(c: PostsRepository.Comment)
    }

    /**
     * One row per visible item; replyCount and expanded matter only for roots, and replyingTo only
     * for replies.
     */
    class Row(
        val c: PostsRepository.Comment,
        val isReply: Boolean,
        val replyCount: Int,      // for roots: total replies
        val expanded: Boolean,
        val replyingTo: String?   // name shown after the author on replies
    )

    private var rows: List<Row> = emptyList()

    /**
     * Replaces the whole list and redraws every row, with no diffing.
     */
    fun submit(list: List<Row>) { rows = list; notifyDataSetChanged() }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemCommentBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Clipped once per holder because the wrapper is reused across binds.
        PostUi.circleClip(b.avatarWrap)
        return VH(b)
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        val row = rows[position]; val c = row.c
        val b = h.b

        // Indent replies on the left.
        b.root.setPadding(b.root.dp(if (row.isReply) 62 else 14), b.root.paddingTop, b.root.dp(14), b.root.paddingBottom)

        PostUi.bindAvatar(b.avatarText, b.avatarImage, c.author)
        // A reply by Ana to Ben reads "Ana  ›  Ben".
        b.author.text = if (row.isReply && row.replyingTo != null) "${c.author.name}  ›  ${row.replyingTo}" else c.author.name
        // Authors with a blank id open nothing.
        val open = View.OnClickListener { if (c.userId.isNotBlank()) cb.onAuthor(c.userId) }
        b.avatarWrap.setOnClickListener(open); b.author.setOnClickListener(open)

        b.text.visibility = if (c.content.isBlank()) View.GONE else View.VISIBLE
        Mentions.bind(b.text, b.root.context, "post_comment", c.id, c.content) { cb.onAuthor(it) }

        // Both branches set visibility so a recycled view never keeps an earlier comment's image.
        if (c.imageUrl != null) {
            b.image.visibility = View.VISIBLE
            b.image.load(c.imageUrl!!) { crossfade(true) }
            b.image.setOnClickListener { cb.onImage(c.imageUrl!!) }
        } else b.image.visibility = View.GONE

        b.time.text = NotificationsActivity.timeAgo(c.createdAt)
        b.reply.setOnClickListener { cb.onReply(c) }

        // Delete shows only when viewing your own comment/reply.
        b.delete.visibility = if (c.userId == meId()) View.VISIBLE else View.GONE
        // The listener is set on every row, but it can only be tapped where the button is visible.
        b.delete.setOnClickListener { cb.onDelete(c) }

        // The label follows the state, e.g. a collapsed root with 1 reply reads "— View 1 reply
        // ▼".
        if (!row.isReply && row.replyCount > 0) {
            b.toggleReplies.visibility = View.VISIBLE
            b.toggleReplies.text = if (row.expanded) "— Hide replies ▲"
            else "— View ${row.replyCount} ${if (row.replyCount == 1) "reply" else "replies"} ▼"
            b.toggleReplies.setOnClickListener { cb.onToggleReplies(c.id) }
        } else b.toggleReplies.visibility = View.GONE
    }

    class VH(val b: ItemCommentBinding) : RecyclerView.ViewHolder(b.root)
}
