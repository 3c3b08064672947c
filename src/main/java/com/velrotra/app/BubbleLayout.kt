/*
 * Caps this LinearLayout's width at maxPx by rewriting the width spec before measuring.
 */
package com.velrotra.app

import android.content.Context
import android.widget.LinearLayout

/** A layout that never grows wider than [maxPx]. */
class BubbleLayout(ctx: Context, private val maxPx: Int) : LinearLayout(ctx) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An offer of 500 with maxPx 300 becomes AT_MOST 300, while offers within maxPx keep their
        // mode.
        val w = if (MeasureSpec.getSize(widthMeasureSpec) > maxPx)
            MeasureSpec.makeMeasureSpec(maxPx, MeasureSpec.AT_MOST) else widthMeasureSpec
        super.onMeasure(w, heightMeasureSpec)
    }
}
