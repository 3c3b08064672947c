package com.velrotra.app

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog

/** Checks the user's plan, then either shows an error or the reason it is not
 * allowed in [body], or builds the create form; uses [activity] for data and
 * [body], [dialog] for the UI. */
internal class CreateSheetLoader(
    private val activity: LiveClassesActivity,
    private val body: LinearLayout,
    private val dialog: BottomSheetDialog,
) {
    suspend fun run() {
        // Any failure while checking the plan becomes null, which shows a retry message instead of
        // the form.
        val start = try { LiveRepository.canStart(activity, false) } catch (e: Exception) { null }
        // Clears whatever the sheet showed while loading, before any branch adds its own views.
        body.removeAllViews()
        if (start == null) {
            body.addView(activity.label("Couldn't check your plan. Try again.", 13.5f, "#FFC107"),
                lp(-2, -2).m(activity, 0, 14, 0, 14))
            body.addView(activity.ghostButton("Close") { dialog.dismiss() }, lp(-1, activity.dp(46)))
            return
        }
        if (!start.allowed) {
            // Not allowed — show the reason and point to the Subscription page
            body.addView(activity.label(start.reason, 13.5f, "#FFC107").apply {
                background = activity.shape("#26FFC107", 12)
                setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12))
            }, lp(-1, -2).m(activity, 0, 8, 0, 10))
            body.addView(activity.label("Upgrade or renew from the Subscription page.", 12.5f, "#9C97B0"),
                lp(-2, -2).m(activity, 0, 0, 0, 10))
            body.addView(activity.ghostButton("Close") { dialog.dismiss() }, lp(-1, activity.dp(46)))
            return
        }
        // A null plan from canStart keeps the plan already held on the activity.
        activity.sub = start.sub ?: activity.sub
        val sub = activity.sub ?: run {
            body.addView(activity.label("Couldn't load your plan. Try again.", 13.5f, "#FFC107")); return
        }
        if (!sub.canHostPaid) {
            // Plan can't host paid classes → straight to the form
            activity.buildCreateForm(body, dialog, sub); return
        }
        // Plan can host paid classes → load the host request status first
        activity.hostRequest = runCatching { LiveRepository.hostRequestStatus(activity) }.getOrNull()
        activity.buildCreateForm(body, dialog, sub)
    }
}
