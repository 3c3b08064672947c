/*
 * Binds one join request, its panel box and bottom sheet into a no-argument function that passes
 * false to the activity's handleRequest.
 */
package com.velrotra.app

import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Rejects a join request, then redraws the requests panel. */
internal class RejectRequestAction(
    private val activity: GroupChatActivity,
    private val request: GroupRepository.JoinRequest,
    private val box: LinearLayout,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        // Reuses ApproveRequestCallback, which redraws this same box and dialog after rejects as
        // well.
        activity.handleRequest(request, false, ApproveRequestCallback(box, activity, dialog))
    }
}
