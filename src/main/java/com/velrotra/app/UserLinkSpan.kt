package com.velrotra.app

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/** Opens another member's profile from a mention; drawn without underline. */
internal class UserLinkSpan(private val activity: GroupChatActivity, private val uid: String) : ClickableSpan() {
    override fun onClick(widget: View) {
        ViewProfileActivity.open(activity, uid)
    }

    override fun updateDrawState(ds: TextPaint) {
        // super isn't called, so the link colour isn't applied either and the text keeps its
        // surrounding paint.
        ds.isUnderlineText = false
    }
}
