/*
 * Lists message-search hits as conversation rows, showing each hit's profile with its matching
 * snippet in the preview slot. The whole list is replaced through submit, and tapping a row passes
 * that hit to onClick.
 */
package com.velrotra.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.CircleCropTransformation
import com.velrotra.app.databinding.ItemConversationBinding

/**
 * Message-search results.
 *
 * Reuses the conversation row layout: a hit is rendered as the
 * conversation it belongs to, with the matching message standing where the
 * last-message preview would.
 */
class MessageHitAdapter(
    private val onClick: (ChatRepository.MessageHit) -> Unit,
) : RecyclerView.Adapter<MessageHitAdapter.VH>() {

    private var items: List<ChatRepository.MessageHit> = emptyList()

    fun submit(list: List<ChatRepository.MessageHit>) {
        // The list is swapped wholesale and every row is redrawn with no diffing, so each submit
        // rebinds all visible rows.
        items = list
        notifyDataSetChanged()
    }

    class VH(val b: ItemConversationBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemConversationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val hit = items[position]
        holder.b.avatar.text = hit.profile.initials
        val url = hit.profile.avatarUrl
        // The image view is shown only for a non-blank URL and hidden otherwise, so a recycled row
        // never keeps the previous hit's picture.
        if (!url.isNullOrBlank()) {
            holder.b.avatarImage.visibility = View.VISIBLE
            holder.b.avatarImage.load(url) { transformations(CircleCropTransformation()) }
        } else {
            holder.b.avatarImage.visibility = View.GONE
        }
        // The checkmark and unread badge are not used for search hits, so they are hidden on every
        // bind.
        holder.b.check.visibility = View.GONE
        holder.b.name.text = hit.profile.name
        holder.b.preview.text = hit.snippet
        holder.b.preview.setTypeface(null, android.graphics.Typeface.NORMAL)
        holder.b.time.text = Ui.listTime(hit.time)
        holder.b.unread.visibility = View.GONE
        holder.b.root.setOnClickListener { onClick(hit) }
        // Clearing the long-click listener makes a long press do nothing on search hits.
        holder.b.root.setOnLongClickListener(null)
    }
}
