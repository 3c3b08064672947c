/*
 * Wraps draw and its box, activity and sheet dialog into a no-argument function value that can be
 * invoked later.
 */
package com.velrotra.app

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog

// Redraws the request list in the sheet.
class ShowRequestsDrawAction(
    private val box: LinearLayout,
    private val activity: GroupChatActivity,
    private val dlg: BottomSheetDialog
) : () -> Unit {
    override fun invoke() = draw(box, activity, dlg)
}
