package com.velrotra.app

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Minimal adapter that renders one ViewHolder built by [create] and re-runs
 * [bind] on [refresh].
 */
internal class SingleAdapter(
    private val create: (ViewGroup) -> View,
    private val bind: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(create(parent)) {}

    /**
     * Position is always 0. The bind lambda takes no arguments, so its state comes from its
     * closure.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bind()

    /**
     * Fixed at one row, so notifyItemChanged(0) in refresh always targets it.
     */
    override fun getItemCount(): Int = 1

    /** In-place re-bind of the single row. */
    fun refresh() = notifyItemChanged(0)
}
