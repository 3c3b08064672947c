/*
 * Binds one join request, its panel box and bottom sheet into a no-argument function, so the
 * activity's request handling can be triggered later.
 */
package com.velrotra.app

import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Approves a join request, then redraws the requests panel. */
internal class ApproveRequestAction(
    private val activity: GroupChatActivity,
    private val request: GroupRepository.JoinRequest,
    private val box: LinearLayout,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        // Passing true selects approval; the callback, when run, redraws this same box and dialog.
        activity.handleRequest(request, true, ApproveRequestCallback(box, activity, dialog))
    }
}
