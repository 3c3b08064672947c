/*
 * Member bottom-sheet action that closes the sheet, then opens the admin-rights screen for that
 * person in the current group.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

class MemberAdminRightsAction(private val dlg: BottomSheetDialog, private val activity: GroupInfoActivity, private val person: GroupRepository.Person) : () -> Unit {
    override fun invoke() { dlg.dismiss(); GroupAdminRightsActivity.open(activity, activity.groupId, person.id) }
}
