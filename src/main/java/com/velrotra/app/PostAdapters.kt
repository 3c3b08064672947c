/*
 * Converts a dp count to whole pixels using this view's display density.
 */
package com.velrotra.app

import android.view.View

fun View.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
