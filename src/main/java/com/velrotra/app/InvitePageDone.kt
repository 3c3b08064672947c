package com.velrotra.app

import android.app.Dialog

/** Finishes the invite picker with the chosen people, passing `false` to
 * [finishWith]. */
internal class InvitePageDone(
    private val activity: LiveClassesActivity,
    private val chosen: LinkedHashMap<String, LiveRepository.Person>,
    private val dialog: Dialog,
    private val onDone: () -> Unit,
) : () -> Unit {
    /**
     * Hands over the chosen map as it stands, with false as the flag.
     */
    override fun invoke() = finishWith(activity, chosen, dialog, onDone, false)
}
