/*
 * Saves the chosen duration in seconds, then copies it to the activity and closes the dialog.
 */
package com.velrotra.app

import android.app.Dialog
import kotlin.jvm.internal.Ref

internal class SaveMicSecondsTask(
    private val activity: LiveClassesActivity,
    private val selected: Ref.IntRef,
    private val dialog: Dialog,
    private val saving: Ref.BooleanRef,
) {
    suspend fun save() {
        try {
            LiveRepository.saveMicSeconds(activity, selected.element)
            activity.micSeconds = selected.element
            activity.toast("Live class settings saved")
            dialog.dismiss()
        } catch (_: Exception) { activity.toast("Could not save settings") }
        // Cleared after both success and failure so the save tap works again.
        saving.element = false
    }
}
