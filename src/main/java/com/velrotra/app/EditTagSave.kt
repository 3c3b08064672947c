package com.velrotra.app

import android.widget.EditText

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Save an edited tag from the member sheet. */
internal fun GroupInfoActivity.saveTagFromSheet(
    field: EditText, dlg: BottomSheetDialog, p: GroupRepository.Person
) {
    // Trimmed, so leading and trailing whitespace never reaches the saved tag; an all-blank entry
    // saves as empty.
    val s = field.text.toString().trim()
    dlg.dismiss(); act("Tag saved", "Couldn't save the tag") { saveMemberTag(p, s) }
}
