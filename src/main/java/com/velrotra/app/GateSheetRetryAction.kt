/*
 * The code matches GateSheetAction. It opens the host request sheet and hands it a lambda that
 * calls LiveClassesActivity.paintGate with the stored views, plan and activity.
 */
package com.velrotra.app

import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat

class GateSheetRetryAction(private val activity: LiveClassesActivity, private val gate: LinearLayout, private val paidSwitch: SwitchCompat, private val plan: LiveRepository.Sub,) : () -> Unit {
    override fun invoke() {
        activity.openHostRequestSheet {
            LiveClassesActivity.paintGate(gate, paidSwitch, plan, activity)
        }
    }
}
