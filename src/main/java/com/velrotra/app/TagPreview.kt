package com.velrotra.app

import android.widget.TextView

/** A tag preview on the rights screens: the view, and a setter that repaints it with a new tag. */
class TagPreview(val view: TextView, val set: (String) -> Unit)
