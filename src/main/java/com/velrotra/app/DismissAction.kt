/*
 * A no-argument callback that dismisses the bottom sheet dialog it holds.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

class DismissAction(private val dialog: BottomSheetDialog,) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
