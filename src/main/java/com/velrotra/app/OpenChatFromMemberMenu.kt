/*
 * Closes the member sheet, then starts ChatActivity with the person's id, name, avatar URL and
 * initials passed as intent extras.
 */
package com.velrotra.app

import android.content.Intent

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Opens a chat with this member. */
internal fun GroupInfoActivity.openMemberChat(dlg: BottomSheetDialog, p: GroupRepository.Person) {
    dlg.dismiss()
    startActivity(Intent(this, ChatActivity::class.java)
        .putExtra("id", p.id).putExtra("name", p.name)
        .putExtra("avatarUrl", p.avatarUrl).putExtra("initials", p.initials))
}
