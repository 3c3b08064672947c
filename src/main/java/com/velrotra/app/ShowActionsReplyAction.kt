package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

// Reply to the picked message; the reply is cleared after a successful send.
class ShowActionsReplyAction(
    private val dlg: BottomSheetDialog,
    private val activity: GroupChatActivity,
    private val msg: GroupRepository.Msg
) : () -> Unit {
    /**
     * Closes the sheet, then hands the picked message to startReply.
     */
    override fun invoke() { dlg.dismiss(); activity.startReply(msg) }
}
