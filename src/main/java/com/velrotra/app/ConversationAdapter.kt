/*
 * Binds chat conversations into RecyclerView rows, showing each conversation's initials, an
 * optional circular avatar image loaded with Coil, its name, a prefixed preview, its time, an
 * unread badge and a check mark when its user is selected. Callers push data through submit and
 * selection through setSelected, and both redraw every row. Taps and long presses hand the bound
 * conversation to the constructor callbacks.
 */
package com.velrotra.app

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.velrotra.app.databinding.ItemConversationBinding

class ConversationAdapter(
    private val onClick: (ChatRepository.Conversation) -> Unit,
    private val onLongClick: (ChatRepository.Conversation) -> Unit = {},
) :
    RecyclerView.Adapter<ConversationAdapter.VH>() {

    class VH(val b: ItemConversationBinding) : RecyclerView.ViewHolder(b.root)

    private var items: List<ChatRepository.Conversation> = emptyList()
    // Selection is keyed by user id, not by conversation, and is matched against c.user.id when a
    // row binds.
    private var selected: Set<String> = emptySet()

    fun submit(list: List<ChatRepository.Conversation>) {
        /**
         * List equality compares the elements in order, so an equal list skips the full redraw.
         */
        if (list == items) return
        items = list
        notifyDataSetChanged()
    }

    // toSet stores a separate set, so later changes to the caller's mutable set can't alter the
    // selection without a redraw.
    fun setSelected(ids: Set<String>) { selected = ids.toSet(); notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemConversationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]
        val b = holder.b
        b.avatar.text = c.user.initials
        val avatarUrl = c.user.avatarUrl
        if (!avatarUrl.isNullOrBlank()) {
            b.avatarImage.visibility = android.view.View.VISIBLE
            val avatarImage = b.avatarImage
            val loader = Coil.imageLoader(avatarImage.context)
            val request = ImageRequest.Builder(avatarImage.context).data(avatarUrl).target(avatarImage)
            request.transformations(CircleCropTransformation())
            loader.enqueue(request.build())
        } else {
            // Holders are reused, so the image must be hidden here or a previous row's avatar
            // would show for a user with no URL.
            b.avatarImage.visibility = android.view.View.GONE
        }
        b.check.visibility = if (c.user.id in selected) android.view.View.VISIBLE else android.view.View.GONE
        b.name.text = c.user.name
        // A request takes precedence over "You: " even when the last message came from me.
        val prefix = when {
            c.isRequest -> "Chat request: "
            c.lastFromMe -> "You: "
            else -> ""
        }
        b.preview.text = prefix + c.preview
        b.preview.setTypeface(null, if (c.unread > 0 || c.isRequest) Typeface.BOLD else Typeface.NORMAL)
        b.time.text = Ui.listTime(c.time)
        b.unread.visibility = if (c.unread > 0) android.view.View.VISIBLE else android.view.View.GONE
        // For example, 150 unread shows "99+". A count of 0 still sets "0", but the badge is
        // hidden.
        b.unread.text = if (c.unread > 99) "99+" else c.unread.toString()
        // These listeners capture this bind's conversation, and rebinding the holder replaces
        // them.
        b.root.setOnClickListener { onClick(c) }
        b.root.setOnLongClickListener { onLongClick(c); true }
    }
}
