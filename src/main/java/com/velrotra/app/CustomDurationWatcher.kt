/*
 * Turns text typed into the custom duration field into seconds in the shared selection holder, and
 * redraws the preset grid when that value matches no preset.
 */
package com.velrotra.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class CustomDurationWatcher(
    private val selected: Ref.IntRef,
    private val grid: LinearLayout,
    private val activity: LiveClassesActivity,
    private val custom: EditText,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Input is in minutes; stored as whole seconds
        val m = s?.toString()?.toDoubleOrNull() ?: return
        // Zero, negative or unparsable text leaves the selection unchanged; for example "1.5"
        // gives round(90.0) = 90 seconds, and the grid is redrawn only if 90 is not in
        // MIC_PRESETS.
        if (m > 0.0) { selected.element = Math.round(m * 60).toInt(); if (LiveConfig.MIC_PRESETS.none { it == selected.element }) MicPresetGrid.render(grid, activity, selected, custom) }
    }
}
