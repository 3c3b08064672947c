/*
 * Callable that dismisses the sheet first, then calls the activity's endClass with false.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class EndClassAction(
    private val dialog: BottomSheetDialog,
    private val activity: LiveRoomActivity,
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.endClass(false)
    }
}
