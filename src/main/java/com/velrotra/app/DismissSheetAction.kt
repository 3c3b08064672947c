/*
 * Callback that closes the given bottom sheet dialog when invoked.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

class DismissSheetAction(
    private val dialog: BottomSheetDialog
) : () -> Unit {
    override fun invoke() { dialog.dismiss() }
}
