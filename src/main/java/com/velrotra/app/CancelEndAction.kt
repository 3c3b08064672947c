/*
 * Callable that dismisses the given bottom sheet and does nothing else.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class CancelEndAction(private val dialog: BottomSheetDialog) : () -> Unit {
    override fun invoke() = dialog.dismiss()
}
