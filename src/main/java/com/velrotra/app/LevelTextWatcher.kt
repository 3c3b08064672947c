/*
 * Keeps a shared level holder in step with an edit field by storing the trimmed text after each
 * change.
 */
package com.velrotra.app

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class LevelTextWatcher(private val level: Ref.ObjectRef<String>) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // A null Editable stores an empty string.
        level.element = s?.toString()?.trim().orEmpty()
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
