/*
 * Handles the save tap: it skips the tap while a save is running or the duration is not positive,
 * then launches the save in the activity's lifecycle scope.
 */
package com.velrotra.app

import android.app.Dialog
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal class SaveSettingsClick(
    private val saving: Ref.BooleanRef,
    private val selected: Ref.IntRef,
    private val activity: LiveClassesActivity,
    private val dialog: Dialog,
) { fun invoke() {
    if (saving.element) return
    if (selected.element <= 0) { activity.toast("Enter a valid duration"); return }
    // Set before launching; SaveMicSecondsTask clears it when done.
    saving.element = true
    activity.lifecycleScope.launch { SaveMicSecondsTask(activity, selected, dialog, saving).save() }
} }
