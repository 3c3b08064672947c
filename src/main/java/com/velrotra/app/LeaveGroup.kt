package com.velrotra.app

/** Leave a group you've joined, or — if you're its last member — delete it.
 *  A failure toasts here and stays on the page. */
internal suspend fun GroupInfoActivity.confirmLeaveGroup(info: GroupRepository.GroupInfo) {
    try {
        val deleted = GroupRepository.leaveOrDelete(this, groupId)  // true = last member → deleted
        GroupUi.setDraft(this, groupId, "")  // drop any draft for a group we've left
        val name = info.name
        Ui.toast(this, if (deleted) "You were the last member, so $name was deleted"
        else "You left $name")
        backToList()
    } catch (e: Exception) {
        // Any failure, including in the draft reset or the toast, skips navigation and keeps the
        // user on this page.
        fail(e, "Couldn't exit the group")
    }
}
