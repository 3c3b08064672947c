/*
 * Shows each group as a list row built in code: avatar, name, preview line, time and a badge.
 * submit swaps in a whole new list and redraws everything. onCreateViewHolder builds the row views
 * once and keeps them in VH. onBindViewHolder fills them from a Group, choosing the preview text,
 * bold styling and badge per row, and routes taps to the onClick passed in.
 */
package com.velrotra.app

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Rows of the Groups tab: avatar, name, last message, time and unread count or invite marker. */
class GroupRowAdapter(private val onClick: (GroupRepository.Group) -> Unit) :
    RecyclerView.Adapter<GroupRowAdapter.VH>() {

    /**
     * Keeps references to the row's views so binding needs no lookups.
     */
    class VH(
        val root: LinearLayout,
        val avatar: AvatarView,
        val name: TextView,
        val last: TextView,
        val time: TextView,
        val badge: TextView,
    ) : RecyclerView.ViewHolder(root)

    private var items: List<GroupRepository.Group> = emptyList()

    fun submit(list: List<GroupRepository.Group>) {
        items = list
        /**
         * Redraws every row, since no diff is computed.
         */
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val ctx = parent.context
        val row = ctx.hbox().apply {
            setPadding(ctx.dp(16), ctx.dp(10), ctx.dp(16), ctx.dp(10))
            layoutParams = RecyclerView.LayoutParams(MATCH, WRAP)
            isClickable = true
        }
        val avatar = AvatarView(ctx, 50)
        row.addView(avatar)
        val col = ctx.vbox()
        // Name and preview are limited to one line.
        val name = ctx.label("", 16f, "#FFFFFF", true, 1)
        val last = ctx.label("", 13.5f, "#9C97B0", false, 1)
        col.addView(name)
        col.addView(last, lp(MATCH, WRAP).m(ctx, 0, 4, 0, 0))
        row.addView(col, lp(0, WRAP, 1f).m(ctx, 12, 0, 8, 0))
        val side = ctx.vbox().apply { gravity = Gravity.END }
        val time = ctx.label("", 11.5f, "#9C97B0")
        val badge = ctx.chip("", "#8C36FF", "#FFFFFF", 10.5f).apply { gravity = Gravity.CENTER }
        side.addView(time, lp(WRAP, WRAP).apply { gravity = Gravity.END })
        side.addView(badge, lp(WRAP, WRAP).m(ctx, 0, 6, 0, 0).apply { gravity = Gravity.END })
        row.addView(side)
        return VH(row, avatar, name, last, time, badge)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val g = items[position]
        holder.avatar.set(g.avatarUrl, g.name.take(1))
        holder.name.text = g.name
        holder.last.text = preview(g)
        // Invites and unread rows read bold, like unread conversations.
        val strong = g.isInvite || g.unread > 0
        holder.last.setTypeface(null, if (strong) Typeface.BOLD else Typeface.NORMAL)
        holder.last.setTextColor(android.graphics.Color.parseColor(if (strong) "#FFFFFF" else "#9C97B0"))
        holder.time.text = Ui.listTime(g.lastAt)
        when {
            g.isInvite -> {
                holder.badge.text = "Invite"
                // Invites take priority over an unread count.
                holder.badge.visibility = View.VISIBLE
            }
            g.unread > 0 -> {
                // Caps the count like the tab badge: 120 unread shows as "99+".
                holder.badge.text = if (g.unread > 99) "99+" else g.unread.toString()
                holder.badge.visibility = View.VISIBLE
            }
            else -> holder.badge.visibility = View.GONE
        }
        // Set on each bind so the tap uses this row's current group.
        holder.root.setOnClickListener { onClick(g) }
    }

    /** The last message line: system lines as they are, files by kind, others with the sender. */
    private fun preview(g: GroupRepository.Group): String {
        // Invites never show message content.
        if (g.isInvite) return "You're invited to join"
        val text = g.lastContent.orEmpty()
        // System lines skip the file label and sender prefix.
        if (g.lastIsSystem) return text
        val file = when (g.lastFileType) {
            // Without a file type there is no file label; unknown types get the generic file
            // label.
            null -> null
            "image" -> "\uD83D\uDCF7 Photo"
            "video" -> "\uD83C\uDFA5 Video"
            "audio" -> "\uD83C\uDFA4 Voice note"
            else -> "\uD83D\uDCC4 File"
        }
        val body = when {
            // A file with text gives "<label> · text".
            file != null && text.isNotBlank() -> "$file · $text"
            file != null -> file
            text.isNotBlank() -> text
            else -> return g.description.ifBlank { "No messages yet" }
        }
        // An image with text "hi" from sender S gives "S: <photo label> · hi".
        return g.lastSender?.let { "$it: $body" } ?: body
    }
}
