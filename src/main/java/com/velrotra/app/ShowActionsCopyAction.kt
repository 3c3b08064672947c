/*
 * Copy action for the sheet: when invoked, it closes the dialog, then copies the message content
 * through the activity.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

class ShowActionsCopyAction(
    private val dlg: BottomSheetDialog,
    private val activity: GroupChatActivity,
    private val msg: GroupRepository.Msg
) : () -> Unit {
    override fun invoke() { dlg.dismiss(); activity.copyText(msg.content) }
}
