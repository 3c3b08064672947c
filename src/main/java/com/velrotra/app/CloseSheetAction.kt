/*
 * Callable whose only effect is dismissing the bottom sheet it was given.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class CloseSheetAction(private val dialog: BottomSheetDialog) : () -> Unit {
    override fun invoke() = dialog.dismiss()
}
