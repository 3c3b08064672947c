package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Edit this member's tag from the sheet. */
internal fun GroupInfoActivity.editMemberTagFromMenu(dlg: BottomSheetDialog, m: GroupRepository.Member) {
    // Close this menu before the tag editor opens.
    dlg.dismiss()
    editTag(m)
}
