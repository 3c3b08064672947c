/*
 * Member bottom-sheet action that closes the sheet and, once the user confirms, removes the person
 * from the group.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

class RemoveMemberAction(private val dlg: BottomSheetDialog, private val activity: GroupInfoActivity, private val person: GroupRepository.Person) : () -> Unit {
    override fun invoke() {
        dlg.dismiss()
        // The removal call runs only inside the confirm callback, and act receives the success and
        // failure texts along with it.
        activity.confirm("Remove ${person.name}?",
            "They'll no longer see new messages in this group.", "Remove", true
        ) { activity.act("${person.name} was removed", "Couldn't remove the member") { GroupRepository.removeMember(activity, activity.groupId, person.id) } }
    }
}
