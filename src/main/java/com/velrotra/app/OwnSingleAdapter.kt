package com.velrotra.app

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

// Adapter with exactly one item: its view is built by create and refreshed by bind.
private class OwnSingleAdapter(
    private val create: (ViewGroup) -> View,
    private val bind: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * There is always exactly one item, at position 0.
     */
    override fun getItemCount() = 1
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(create(parent)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { bind() }
    /**
     * This calls bind again on the existing view. create is not called again.
     */
    fun refresh() = notifyItemChanged(0)
}
