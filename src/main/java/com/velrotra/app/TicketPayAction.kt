/*
 * Pay click handler that blocks paying while payments are paused or funds are short, otherwise
 * launching payTicket.
 */
package com.velrotra.app

import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch

internal class TicketPayAction(
    private val activity: LiveClassesActivity,
    private val insufficient: Boolean,
    private val liveClass: LiveRepository.LiveClass,
    private val sheet: BottomSheetDialog,
) : () -> Unit {
    /**
     * Paused payments are reported before short funds; the launch uses lifecycleScope, so it is
     * cancelled when the activity is destroyed.
     */
    override fun invoke() {
        when {
            !activity.paymentsOn -> activity.toast("Payments are temporarily paused — back soon.")
            insufficient -> activity.toast("Open your Wallet to add funds, then come back")
            else ->
                activity.lifecycleScope.launch {
                    payTicket(activity, liveClass, sheet)
                }
        }
    }
}
