/*
 * Buys a ticket for one class, then refreshes the wallet, closes the sheet and opens the live
 * room.
 */
package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class PayTicketTask(
    private val activity: LiveClassesActivity,
    private val c: LiveRepository.LiveClass,
    private val d: BottomSheetDialog,
) {
    suspend fun pay() {
        // If the payments check throws, payments count as enabled and the purchase goes ahead.
        val paymentsOn = runCatching { LiveRepository.paymentsEnabled(activity) }.getOrDefault(true)
        if (!paymentsOn) { activity.toast("Payments are temporarily paused — back soon."); return }
        // A non-null result is a message to show; any exception becomes a generic one.
        val err = try { LiveRepository.buyTicket(activity, c.id) } catch (_: Exception) { "Purchase failed — try again" }
        if (err != null) { activity.toast(err); return }
        runCatching { activity.wallet = LiveRepository.walletBalance(activity) }
        d.dismiss()
        LiveRoomActivity.open(activity, c.id, false)
    }
}
