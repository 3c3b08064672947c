/*
 * Binds one invite picker row to its click handler. It holds the shared chosen map, the row's
 * person, its index and its views, and passes them with the clicked view to
 * openInvitePageRowClick.
 */
package com.velrotra.app

import android.widget.FrameLayout
import android.widget.TextView

/** Handles a click on a row of the invite picker via [openInvitePageRowClick]. */
internal class InvitePageClickListener(
    private val chosen: LinkedHashMap<String, LiveRepository.Person>,
    private val person: LiveRepository.Person,
    private val index: Int,
    private val activity: LiveClassesActivity,
    private val layout: FrameLayout,
    private val nameView: TextView,
    private val statusView: TextView,
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View) {
        openInvitePageRowClick(chosen, person, index, activity, layout, nameView, statusView, view)
    }
}
