package com.velrotra.app

import androidx.recyclerview.widget.DiffUtil

/**
 * Diffs chat rows: rows match by message id (or day label for day headers),
 * and their contents match by signature.
 */
internal class ChatDiffCallback(private val old: List<GRow>, private val next: List<GRow>) : DiffUtil.Callback() {
    override fun getOldListSize() = old.size
    override fun getNewListSize() = next.size
    override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
        val a = old[oldPos]; val b = next[newPos]
        return when {
            // Chat and system rows both match by message id, but a Chat row never matches a Sys
            // row with the same id.
            a is GRow.Chat && b is GRow.Chat -> a.m.id == b.m.id
            a is GRow.Sys && b is GRow.Sys -> a.m.id == b.m.id
            // Day headers have no id, so the label is their identity.
            a is GRow.Day && b is GRow.Day -> a.label == b.label
            else -> false
        }
    }
    /**
     * A changed sig makes DiffUtil rebind the row in place.
     */
    override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean =
        old[oldPos].sig == next[newPos].sig
}
