package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Dismisses the host request sheet. */
internal class HostRequestDismiss(private val dialog: BottomSheetDialog) : () -> Unit {
    /**
     * Lets the sheet's dismiss be passed wherever a () -> Unit callback is expected.
     */
    override fun invoke() = dialog.dismiss()
}
