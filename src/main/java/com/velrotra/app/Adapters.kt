package com.velrotra.app

import android.view.View

/** Converts [v] dp to pixels using this view's display density. */
internal fun View.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
