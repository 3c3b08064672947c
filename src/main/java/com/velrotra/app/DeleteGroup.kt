package com.velrotra.app

/** Deletes the group; only after it succeeds is the draft cleared and the page left. */
internal suspend fun GroupInfoActivity.confirmDeleteGroup() {
    try {
        GroupRepository.deleteGroup(this, groupId)
        // The draft is cleared only after the delete succeeds; a failed delete keeps it.
        GroupUi.setDraft(this, groupId, "")
        Ui.toast(this, "Group deleted")
        backToList()
    } catch (e: Exception) {
        fail(e, "Couldn't delete the group")
    }
}
