/*
 * Validates the create-class sheet and, if every check passes, starts a live class in a coroutine
 * on the activity's lifecycle scope. The checks run in a fixed order, and the first failure shows
 * a toast and stops. The topic is checked first. A paid class then needs payments on, approval,
 * and a price that is positive, at least minPrice and at most 100000. Last, invite-only needs
 * invitees. The shared busy flag blocks a second attempt while one runs, and every path out of the
 * coroutine clears it. On success the sheet is dismissed, invitees are invited and
 * LiveRoomActivity.open is called with the new class id.
 */
package com.velrotra.app

import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class GoLiveAction(private val busy: Ref.BooleanRef, private val topic: EditText, private val paidSwitch: SwitchCompat, private val plan: LiveRepository.Sub, private val price: EditText, private val activity: LiveClassesActivity, private val minPrice: Double, private val desc: EditText, private val dialog: BottomSheetDialog,) : () -> Unit {
    override fun invoke() {
        val s: String
        val d: Double
        // While busy is set, a tap does nothing at all, not even a toast.
        if (!busy.element) {
            s = topic.text.toString().trim()
            // The class counts as paid only if the switch is on and the plan has canHostPaid. With
            // the switch on under a plan without it, every paid check below is skipped and the
            // price is 0.0.
            val z = paidSwitch.isChecked && plan.canHostPaid
            d = if (z) {
                // Text that can't be parsed, such as "abc" or an empty field, becomes 0.0, which
                // the positive-price check then rejects.
                price.text.toString().toDoubleOrNull() ?: 0.0
            } else 0.0
            if (s.isEmpty()) {
                activity.toast("Please enter a topic")
            } else {
                // Each guard of the form !(!z || cond) fails only when the class is paid and cond
                // is false, so free classes pass straight through.
                if (!(!z || activity.paymentsOn)) {
                    activity.toast("Paid live classes are temporarily paused — back soon. You can still go live for free.")
                } else {
                    // Only the exact value "approved" lets a paid class through.
                    if (!(!z || activity.hostRequest.equals("approved"))) {
                        activity.toast("Paid classes need Velrotra's approval first")
                    } else {
                        if (!(!z || d > 0.0)) {
                            activity.toast("Enter a valid ticket price")
                        } else {
                            // Worked case: with minPrice 2000.0, a price of 1500 fails here while
                            // 2000 passes, since the bound is inclusive.
                            if (!(!z || d >= minPrice)) {
                                val planName = plan.displayName
                                StringBuilder().run {
                                    append("Ticket price must be at least ")
                                    append(naira(minPrice))
                                    append(" for your ")
                                    append(planName)
                                    toString()
                                }.also {
                                    activity.toast(it)
                                    // This returns from invoke itself. The other guards stop
                                    // through their else nesting instead.
                                    return
                                }
                            }
                            // The upper bound is inclusive, so 100000 passes and 100000.01 fails.
                            if (!(!z || d <= 100000.0)) {
                                StringBuilder().run {
                                    append("Ticket price can't exceed ")
                                    append(naira(100000.0))
                                    toString()
                                }.also {
                                    activity.toast(it)
                                }
                            } else {
                                // This applies to free and paid classes alike: invite_only
                                // visibility with an empty invitee list is refused.
                                if (!(activity.createVisibility != "invite_only" || activity.invitees.isNotEmpty())) {
                                    activity.toast("Invite at least one person, or switch to Public" )
                                } else {
                                    // The flag is set before launching, so a tap that arrives
                                    // before the coroutine runs is ignored.
                                    busy.element = true
                                    activity.lifecycleScope.launch {
                                        try {
                                            // LiveRepository.canStart has the final say even after
                                            // the local checks pass. When it refuses, its reason
                                            // is shown and busy is cleared so the user can try
                                            // again.
                                            val canStart: LiveRepository.CanStart = LiveRepository.canStart(activity, z)
                                            if (!canStart.allowed) {
                                                activity.toast(canStart.reason)
                                                busy.element = false
                                                return@launch
                                            }
                                            // A sub returned by canStart is preferred, and plan is
                                            // used only when it is null.
                                            val sub: LiveRepository.Sub? = canStart.sub
                                            val liveClass = LiveRepository.createClass(
                                                activity,
                                                s,
                                                desc.text.toString().trim(),
                                                activity.createVisibility,
                                                z,
                                                d,
                                                sub ?: plan,
                                                activity.micSeconds,
                                            )
                                            // A null result means no class was made. The sheet
                                            // stays open with the user's input for another try.
                                            if (liveClass == null) {
                                                activity.toast("Failed to start the class" )
                                                busy.element = false
                                                return@launch
                                            }
                                            // The sheet is dismissed only once a class exists, so
                                            // every earlier failure leaves it open.
                                            dialog.dismiss()
                                            if (liveClass.inviteOnly) {
                                                // A failed invite is ignored so the remaining invitees still get theirs
                                                for (person in activity.invitees) {
                                                    runCatching {
                                                        LiveRepository.invite(activity, liveClass.id, person.id)
                                                    }
                                                }
                                            }
                                            LiveRoomActivity.Companion.open(activity, liveClass.id, true)
                                        } catch (e: Exception) {
                                            activity.toast("Failed to start the class — try again")
                                        }
                                        // This also runs after success and after a caught
                                        // exception, so busy is cleared whenever the coroutine
                                        // finishes.
                                        busy.element = false
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
