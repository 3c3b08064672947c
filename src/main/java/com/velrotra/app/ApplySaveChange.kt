/*
 * Sends a save the caller has already shown on screen and confirms it with a toast. If the request
 * fails, it restores the saved flag and count and redraws the row.
 */
package com.velrotra.app

import java.util.concurrent.CancellationException

suspend fun MyProfileFragment.applySaveChange(
    v: VideosRepository.Video, save: Boolean, pos: Int,
) {
    try {
        VideosRepository.setSaved(act, v, save)
        Ui.toast(act, if (save) "Saved" else "Removed from saved")
    } catch (e: Exception) {
        // A cancellation skips the rollback and the toast and is rethrown.
        if (e is CancellationException) throw e
        // Roll back the optimistic saved state and count
        v.saved = !save
        v.saves = (v.saves + if (save) -1 else 1).coerceAtLeast(0)
        videoAdapter.refreshActions(pos)
        Ui.toast(act, Net.message(e, "Couldn't save"))
    }
}
