/*
 * Runs the exit menu item: once the user confirms, it leaves the group in a coroutine tied to the
 * activity's lifecycle, clears the saved draft, shows which outcome happened and closes the chat.
 */
package com.velrotra.app

import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch

// Exit: leaveOrDelete deletes the group instead when the user was its last member.
class ShowMenuExitAction(
    private val dlg: BottomSheetDialog,
    private val activity: GroupChatActivity,
    private val g: GroupRepository.GroupInfo
) : () -> Unit {
    override fun invoke() {
        dlg.dismiss()
        activity.confirm("Exit ${g.name}?", "You won't get new messages from this group.", "Exit group", true) {
            activity.lifecycleScope.launch {
                try {
                    // The draft clear, toast and finish run only after this returns; if it throws,
                    // all three are skipped and fail reports it.
                    val deleted = GroupRepository.leaveOrDelete(activity, activity.groupId)
                    GroupUi.setDraft(activity, activity.groupId, "")
                    Ui.toast(activity, if (deleted) "You were the last member, so ${g.name} was deleted" else "You left ${g.name}")
                    activity.finish()
                } catch (e: Exception) { activity.fail(e, "Couldn't exit the group") }
            }
        }
    }
}
