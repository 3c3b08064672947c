/*
 * Marks a comment as the reply target in the shared reference that posting reads, shows the reply
 * bar with the author's name and focuses the input with the keyboard.
 */
package com.velrotra.app

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ReplyTargetSetter(
    private val replyTo: Ref.ObjectRef<VideosRepository.Comment?>,
    private val replyLabel: TextView,
    private val replyBar: LinearLayout,
    private val input: EditText,
    private val fragment: MyProfileFragment,
) : (VideosRepository.Comment) -> Unit {
    override fun invoke(c: VideosRepository.Comment) {
        replyTo.element = c
        replyLabel.text = "Replying to ${c.name}"
        replyBar.visibility = View.VISIBLE
        input.requestFocus()
        // SHOW_IMPLICIT asks the keyboard to appear without forcing it, because focusing the input
        // alone may not open it.
        val imm = fragment.act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
    }
}
