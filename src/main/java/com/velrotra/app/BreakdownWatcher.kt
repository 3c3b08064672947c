/*
 * A TextWatcher that forwards each finished edit of the price field, along with the activity and
 * the breakdown view, to LiveClassesActivity.updateBreakdown.
 */
package com.velrotra.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

class BreakdownWatcher(private val price: EditText, private val activity: LiveClassesActivity, private val breakdown: TextView,) : TextWatcher {
    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * This runs after the text has changed, so the call sees the new price text.
     */
    override fun afterTextChanged(editable: Editable?) {
        LiveClassesActivity.updateBreakdown(price, activity, breakdown)
    }
}
