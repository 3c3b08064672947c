/*
 * Turns a RecyclerView into a snap-to-centre picker whose rows are TextViews of fixed height
 * itemH. setItems swaps the strings and calls select, which jumps to an index and records it in
 * lastPos so the jump is not reported as a new choice. After that, each scroll event restyles the
 * visible rows by their distance from the centre slot and, when the row nearest that slot changes,
 * passes its adapter position once to onSelected. The centre slot is measured from paddingTop, so
 * the padding, row height and distance math all depend on the same itemH.
 */
package com.velrotra.app

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/** Scroll-wheel picker: a vertically scrolling list that snaps so one item sits in
 *  the centre, and fades the items further from it. Emits the centred item's index
 *  via [onSelected]. */
class WheelView(ctx: Context, private val itemH: Int, private val rows: Int = 5) : RecyclerView(ctx) {

    /**
     * Receives the adapter position only when the centred row changes.
     */
    var onSelected: ((Int) -> Unit)? = null
    private var items: List<String> = emptyList()
    /**
     * Starts at -1, the same value centerPosition returns when it finds nothing.
     */
    private var lastPos = -1
    private val selColor = ContextCompat.getColor(ctx, R.color.text_primary)
    private val dimColor = ContextCompat.getColor(ctx, R.color.text_secondary)

    init {
        layoutManager = LinearLayoutManager(ctx)
        overScrollMode = OVER_SCROLL_NEVER
        isVerticalScrollBarEnabled = false
        // Lets rows draw inside the padding, so neighbours above and below the centre stay
        // visible.
        clipToPadding = false
        // Pad top/bottom by (rows/2) items so the first/last entries can reach the centre.
        val pad = itemH * (rows / 2)
        // For example, itemH 48 with rows 5 gives rows/2 = 2 and a padding of 96 px on each side.
        setPadding(0, pad, 0, pad)
        // After a drag or fling, the nearest row settles into the middle of the space between the
        // paddings.
        LinearSnapHelper().attachToRecyclerView(this)
        isNestedScrollingEnabled = false

        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val tv = TextView(parent.context)
                tv.gravity = Gravity.CENTER
                tv.textSize = 20f
                // Every row is exactly itemH tall, which the centre and fade calculations rely on.
                tv.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, itemH)
                return object : RecyclerView.ViewHolder(tv) {}
            }
            override fun getItemCount() = items.size
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
                (h.itemView as TextView).text = items[position]
            }
        }
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                updateLook()
                val c = centerPosition()
                // Reporting only on change keeps onSelected from firing for every pixel scrolled.
                if (c != -1 && c != lastPos) {
                    lastPos = c
                    onSelected?.invoke(c)
                }
            }
        })
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Keep the parent from intercepting the drag so the wheel can be spun freely.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun centerPosition(): Int {
        // The midline of the centre slot: with paddingTop 96 and itemH 48 it is y = 120.
        val centerY = paddingTop + itemH / 2
        var best = -1
        var bestDist = Int.MAX_VALUE
        // Only attached children are scanned, ties keep the earlier child, and with no children
        // the result stays -1.
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            val mid = (v.top + v.height / 2)
            val d = kotlin.math.abs(mid - centerY)
            if (d < bestDist) { bestDist = d; best = getChildAdapterPosition(v) }
        }
        return best
    }

    private fun updateLook() {
        val centerY = paddingTop + itemH / 2
        for (i in 0 until childCount) {
            val v = getChildAt(i) as TextView
            val mid = v.top + v.height / 2
            // The distance is measured in item heights: one slot away gives alpha 0.7, two give
            // 0.4, and three give 0.1, which is raised to 0.15.
            val dist = kotlin.math.abs(mid - centerY).toFloat() / itemH
            v.alpha = (1f - 0.3f * dist).coerceIn(0.15f, 1f)
            // Only a row within half an item of the centre gets the primary colour and bold type,
            // so normally just one row qualifies.
            val sel = dist < 0.5f
            v.setTextColor(if (sel) selColor else dimColor)
            v.setTypeface(null, if (sel) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        }
    }

    fun setItems(list: List<String>, selected: Int) {
        items = list
        // The whole list is rebound because the new list may differ in size and content.
        adapter?.notifyDataSetChanged()
        select(selected)
    }

    /** Scroll the wheel to [index] without animation. */
    fun select(index: Int) {
        // Clamps to the last index, and an empty list gives the range 0..0, so i becomes 0.
        val i = index.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        lastPos = i
        (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(i, 0)
        // Posting waits for the layout that the scroll requests, because the children have not
        // moved yet at this point.
        post { updateLook() }
    }
}
