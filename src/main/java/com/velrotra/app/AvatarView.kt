/*
 * Builds a square, purple, rounded frame sizeDp across that stacks an initials label under an
 * image view. Each set call rewrites the initials. When the URL is non-blank, set shows the image
 * and queues a Coil load into it with a circle crop. Otherwise set hides the image so the initials
 * show through.
 */
package com.velrotra.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

/** Circular avatar: a remote profile image with initials fallback. */
class AvatarView(ctx: Context, private val sizeDp: Int) : FrameLayout(ctx) {
    private val initialsView = TextView(ctx)
    private val image = ImageView(ctx)

    init {
        layoutParams = LinearLayout.LayoutParams(ctx.dp(sizeDp), ctx.dp(sizeDp))
        background = ctx.shape("#8C36FF", sizeDp / 2)
        initialsView.setTextColor(Color.WHITE)
        // The text size is 38% of sizeDp, with a floor of 10 sp. For example, sizeDp 40 gives 15.2
        // sp, and sizeDp 20 would give 7.6 sp, so it is raised to 10.
        initialsView.textSize = (sizeDp * 0.38f).coerceAtLeast(10f)
        initialsView.setTypeface(initialsView.typeface, Typeface.BOLD)
        initialsView.gravity = Gravity.CENTER
        addView(initialsView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        image.visibility = View.GONE
        // The image is added after the label so it draws on top. It stays gone until set receives
        // a URL.
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun set(url: String?, initials: String?) {
        // Null initials become "?", and longer input keeps only two characters, so "ann lee" shows
        // "AN".
        initialsView.text = (initials ?: "?").take(2).uppercase()
        if (url.isNullOrBlank()) {
            image.visibility = View.GONE
        } else {
            image.visibility = View.VISIBLE
            val loader: ImageLoader = Coil.imageLoader(image.context)
            val builder = ImageRequest.Builder(image.context).data(url).target(image)
            builder.transformations(CircleCropTransformation())   // round it to the avatar shape
            loader.enqueue(builder.build())
        }
    }
}
