/*
 * Menu action that closes the sheet, then opens the info screen for the activity's current group
 * id.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

class ShowMenuInfoAction(
    private val dlg: BottomSheetDialog,
    private val activity: GroupChatActivity
) : () -> Unit {
    override fun invoke() { dlg.dismiss(); GroupInfoActivity.open(activity, activity.groupId) }
}
