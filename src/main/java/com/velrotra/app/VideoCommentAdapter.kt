/*
 * Renders a flat list of comments. Each submit replaces the whole list and redraws every row, with
 * no diffing. Binding sets each row's padding, avatar, header and text, and attaches listeners
 * that capture that row's comment.
 */
package com.velrotra.app

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.velrotra.app.databinding.ItemVideoCommentBinding

/**
 * Comment list for the video comments sheet: flat rows, replies indented one level, and a
 * long-press on one of your own comments is handed to [onLongPress].
 */
class VideoCommentAdapter(
    private val onReply: (VideosRepository.Comment) -> Unit,
    private val onLongPress: (VideosRepository.Comment) -> Unit
) : RecyclerView.Adapter<VideoCommentAdapter.VH>() {

    class VH(val b: ItemVideoCommentBinding) : RecyclerView.ViewHolder(b.root)

    private var items: List<VideosRepository.Comment> = emptyList()

    fun submit(list: List<VideosRepository.Comment>) { items = list; notifyDataSetChanged() }
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int) =
        VH(ItemVideoCommentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * Left padding is set on every bind rather than added to, so a recycled row goes back to 16dp
     * when its new comment has no parent; at density 2.0 a reply gets 32 + 72 = 104 px.
     */
    override fun onBindViewHolder(h: VH, position: Int) {
        val c = items[position]
        val b = h.b
        // Replies indent
        val indent = if (c.parentId != null) (36 * b.root.resources.displayMetrics.density).toInt() else 0
        b.root.setPadding((16 * b.root.resources.displayMetrics.density).toInt() + indent,
            b.root.paddingTop, b.root.paddingRight, b.root.paddingBottom)

        b.avatar.text = c.initials
        // Hiding the image view when there is no URL also clears a photo left over from a recycled
        // row.
        if (!c.avatar.isNullOrBlank()) {
            b.avatarImage.visibility = View.VISIBLE
            b.avatarImage.load(c.avatar) { transformations(coil.transform.CircleCropTransformation()) }
        } else b.avatarImage.visibility = View.GONE
        b.who.text = (if (c.pinned) "📌 " else "") + "${c.name} · ${VideosRepository.timeAgo(c.createdAt)}"
        b.text.text = c.text
        // Re-set on each bind so the click passes this row's comment.
        b.reply.setOnClickListener { onReply(c) }
        // Long-press is only handled for your own comments
        b.root.setOnLongClickListener { if (c.mine) onLongPress(c); c.mine }
    }
}
