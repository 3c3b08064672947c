/*
 * Drives the invite sheet's debounced person search. Each edit cancels the previous search job,
 * which is held in a shared Ref, then waits, queries the repository and rebuilds the result rows.
 * The shared invited map, keyed by user id, decides each row's button state. Its size is also
 * checked against the class's viewer limit before sendInvite runs.
 */
package com.velrotra.app

import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Type-to-search: after a short debounce (≥2 chars) we hit [LiveRepository.searchForInvite] and
 * render results with a per-row "Invite" button, shown as "Invited" for people already invited.
 */
class InviteSearchWatcher(
    private val job: Ref.ObjectRef<Job?>,
    private val results: LinearLayout,
    private val activity: LiveRoomActivity,
    private val invited: Ref.ObjectRef<MutableMap<String, String>>,
    private val lc: LiveRepository.LiveClass,
    private val countText: TextView
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val q = s?.toString()?.trim() ?: ""
        // Cancelling first means any keystroke aborts a pending or running search, so an older
        // query does not render over a newer one.
        job.element?.cancel()
        // Queries under two characters, such as "a", clear the list without searching.
        if (q.length < 2) {
            results.removeAllViews()
            return
        }
        job.element = activity.lifecycleScope.launch {
            // This delay is the debounce: typing again within 300 ms cancels the job before any
            // request is made.
            delay(300)
            // Failures render as an empty result, but cancellation is rethrown so a superseded job
            // stops instead of drawing rows.
            val found = runCatching { LiveRepository.searchForInvite(activity, q) }.getOrElse { if (it is CancellationException) throw it; emptyList() }
            results.removeAllViews()
            if (found.isEmpty()) {
                results.addView(activity.label("No one found.", 13f, "#9C97B0", false).apply {
                    gravity = Gravity.CENTER
                }, lp(-1, -2).m(activity, 0, 14, 0, 0))
            }
            found.forEach { u ->
                results.addView(activity.hbox().apply {
                    setPadding(0, activity.dp(8), 0, activity.dp(8))
                    addView(AvatarView(activity, 38).apply { set(u.avatarUrl, u.initials) },
                        lp(activity.dp(38), activity.dp(38)).m(activity, 0, 0, 10, 0))
                    addView(activity.vbox().apply {
                        addView(activity.label(u.name, 14f, "#FFFFFF", true, 1))
                        addView(activity.label("@${u.username}" + (if (u.school.isNotBlank()) " · ${u.school}" else ""), 11.5f, "#9C97B0", false, 1))
                    }, lp(0, -2, 1f))
                    // Membership here sets the label, colours and whether the button accepts taps.
                    val isInv = invited.element.containsKey(u.id)
                    val btn = activity.label(if (isInv) "Invited" else "Invite", 12.5f, if (isInv) "#9C97B0" else "#FFFFFF", true).apply {
                        gravity = Gravity.CENTER
                        background = activity.shape(if (isInv) "#1F1B2E" else "#8C36FF", 16)
                        setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8))
                        isClickable = !isInv
                    }
                    if (!isInv) btn.setOnClickListener {
                        // With a limit of 10 and 10 entries already in the map, a tap only shows
                        // the toast.
                        if (invited.element.size >= lc.maxViewersLimit) { activity.toast("You've reached your plan's limit of ${lc.maxViewersLimit} people"); return@setOnClickListener }
                        // Disabling first stops a second tap from sending a duplicate invite while
                        // sendInvite runs.
                        btn.isEnabled = false
                        activity.lifecycleScope.launch { sendInvite(activity, u, btn, invited, countText, lc) }
                    }
                    addView(btn)
                }, lp(-1, -2))
            }
        }
    }
}
