package com.velrotra.app

import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/** The mic-time preset grid of the live class settings page ([LiveClassesActivity.openSettingsPage]). */
internal object MicPresetGrid {

    /** Redraws the presets three to a row, highlighting the one equal to [selected]; a custom
     *  value matches none. Tapping a preset selects it and clears [custom]. */
    fun render(grid: LinearLayout, activity: LiveClassesActivity, selected: Ref.IntRef, custom: EditText) {
        grid.removeAllViews()
        LiveConfig.MIC_PRESETS.chunked(3).forEach { rowItems ->
            val row = activity.hbox().apply { layoutParams = lp(MATCH, WRAP).m(activity, 0, 0, 0, 8) }
            rowItems.forEachIndexed { i, secs ->
                val on = secs == selected.element
                row.addView(activity.label(micLabel(secs), 14f, if (on) "#FFFFFF" else "#C9C3DC", bold = true).apply {
                    gravity = Gravity.CENTER
                    background = if (on) activity.shape("#8C36FF", 14) else activity.shape("#1F1B2E", 14, "#2E2547")
                    isClickable = true
                    setOnClickListener {
                        selected.element = secs
                        // An empty field is ignored by CustomDurationWatcher, so this doesn't redraw twice.
                        custom.setText("")
                        render(grid, activity, selected, custom)
                    }
                }, lp(0, activity.dp(46), 1f).m(activity, if (i == 0) 0 else 8, 0, 0, 0))
            }
            // Short last rows keep the cells the same width as the full rows.
            repeat(3 - rowItems.size) { row.addView(android.view.View(activity), lp(0, 1, 1f).m(activity, 8, 0, 0, 0)) }
            grid.addView(row)
        }
    }

    /** 30 → "30 sec", 120 → "2 min", 90 → "1.5 min". */
    fun micLabel(secs: Int): String = when {
        secs < 60 -> "$secs sec"
        secs % 60 == 0 -> "${secs / 60} min"
        else -> "${Math.round(secs / 6.0) / 10.0} min"
    }
}
