/*
 * Menu action that closes the sheet, then opens group editing for the activity's current group id.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

class ShowMenuEditAction(
    private val dlg: BottomSheetDialog,
    private val activity: GroupChatActivity
) : () -> Unit {
    override fun invoke() { dlg.dismiss(); GroupCreateActivity.edit(activity, activity.groupId) }
}
