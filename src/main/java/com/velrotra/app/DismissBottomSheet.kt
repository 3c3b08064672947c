/*
 * Wraps a bottom sheet so a later invoke call closes it.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class DismissBottomSheet(private val dialog: BottomSheetDialog) { fun invoke() { dialog.dismiss() } }
