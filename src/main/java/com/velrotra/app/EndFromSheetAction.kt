/*
 * Callable that dismisses this sheet first and only then calls confirmEnd on the activity.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class EndFromSheetAction(
    private val dialog: BottomSheetDialog,
    private val activity: LiveRoomActivity,
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.confirmEnd()
    }
}
