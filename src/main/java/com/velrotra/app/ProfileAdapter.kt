/*
 * Shows profiles in a RecyclerView, each row with initials, a name and an optional school line,
 * and passes the tapped profile to onClick. submit swaps in a whole new list, and binding builds
 * each row from the profile at that position.
 */
package com.velrotra.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velrotra.app.ChatRepository.Profile
import com.velrotra.app.databinding.ItemProfileBinding

class ProfileAdapter(private val onClick: (Profile) -> Unit) : RecyclerView.Adapter<ProfileAdapter.VH>() {
    private var items: List<Profile> = emptyList()

    /**
     * Replaces the list and redraws every row, since no per-item change is computed.
     */
    fun submit(list: List<Profile>) { items = list; notifyDataSetChanged() }

    class VH(val b: ItemProfileBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemProfileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(b)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val p = items[position]
        holder.b.avatar.text = p.initials
        holder.b.name.text = p.name
        // A null, blank or "Not set" school becomes an empty string, so the row hides the subtitle
        // instead of showing a placeholder.
        val sub = p.school?.takeIf { s -> s.isNotBlank() && s != "Not set" } ?: ""
        holder.b.sub.text = sub
        holder.b.sub.visibility = if (holder.b.sub.text.isEmpty()) View.GONE else View.VISIBLE
        holder.b.root.setOnClickListener { onClick(p) }
    }
}
