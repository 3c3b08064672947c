/*
 * Wraps a bottom-sheet dialog as a no-argument callback that dismisses it.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Closes the invite sheet. */
internal class DismissInviteSheet(private val dialog: BottomSheetDialog) : () -> Unit {
    override fun invoke() = dialog.dismiss()
}
