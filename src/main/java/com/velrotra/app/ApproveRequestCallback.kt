package com.velrotra.app

import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Redraw the requests panel once an approve/reject has been handled. */
internal class ApproveRequestCallback(
    private val box: LinearLayout,
    private val activity: GroupChatActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        // Redraws into the box and dialog that showed the handled request.
        activity.showRequestsDraw(box, activity, dialog)
    }
}
