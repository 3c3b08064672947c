/*
 * Forward action for the sheet: when invoked, it closes the dialog first, then passes the message
 * to the activity's forward.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

class ShowActionsForwardAction(
    private val dlg: BottomSheetDialog,
    private val activity: GroupChatActivity,
    private val msg: GroupRepository.Msg
) : () -> Unit {
    override fun invoke() { dlg.dismiss(); activity.forward(msg) }
}
