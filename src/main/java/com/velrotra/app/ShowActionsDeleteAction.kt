package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

// Delete, after a confirmation whose wording depends on whether the message is the user's own.
class ShowActionsDeleteAction(
    private val dlg: BottomSheetDialog,
    private val activity: GroupChatActivity,
    private val mine: Boolean,
    private val msg: GroupRepository.Msg
) : () -> Unit {
    override fun invoke() {
        // The sheet closes before the confirmation dialog opens.
        dlg.dismiss()
        // deleteMessage runs only if the user confirms; mine changes the wording, not the action.
        activity.confirm("Delete this message?", if (mine) "It will be removed for everyone in the group." else "You're removing this message as an admin.", "Delete", true) { activity.deleteMessage(msg) }
    }
}
