/*
 * Wraps two actions as no-argument lambdas: opening the activity's settings page, or dismissing a
 * given bottom sheet.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

internal fun LiveClassesActivity.openSettingsAction(): () -> Unit = {
    openSettingsPage()
}

internal fun dismissAction(dialog: BottomSheetDialog): () -> Unit = { dialog.dismiss() }
