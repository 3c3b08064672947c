package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Revoke a pending invitation from the member menu. */
internal fun GroupInfoActivity.cancelMemberInvite(dlg: BottomSheetDialog, p: GroupRepository.Person) {
    // The sheet closes before the request, even if the cancellation later fails.
    dlg.dismiss()
    act("Invitation cancelled", "Couldn't cancel the invitation") { rescindMemberInvite(p) }
}
