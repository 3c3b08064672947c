package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Open the member's profile from this sheet. */
internal fun GroupInfoActivity.viewMemberProfile(dlg: BottomSheetDialog, p: GroupRepository.Person) {
    // Close the sheet before leaving so it isn't showing on return.
    dlg.dismiss()
    ViewProfileActivity.open(this, p.id)
}
