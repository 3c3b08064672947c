package com.velrotra.app

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import coil.load

/** View helpers shared by the post, comment and people rows. */
object PostUi {

    /** Clips [v] (an avatar frame) to a circle. */
    fun circleClip(v: View) {
        v.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
        }
        v.clipToOutline = true
    }

    /** Initials always, with the photo over them when the author has one. */
    fun bindAvatar(text: TextView, image: ImageView, a: PostsRepository.Author) {
        text.text = a.initials
        if (a.avatarUrl.isNullOrBlank()) {
            image.visibility = View.GONE
        } else {
            image.visibility = View.VISIBLE
            image.load(a.avatarUrl)
        }
    }

    /** A start icon tinted like the text beside it. */
    fun tint(tv: TextView, @DrawableRes icon: Int, @ColorRes color: Int) {
        val c = ContextCompat.getColor(tv.context, color)
        val d = ContextCompat.getDrawable(tv.context, icon)?.mutate()?.apply { setTint(c) }
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(d, null, null, null)
        tv.setTextColor(c)
    }

    /** A short scale bounce. */
    fun pop(v: View) {
        v.animate().cancel()
        v.scaleX = 0.8f; v.scaleY = 0.8f
        v.animate().scaleX(1f).scaleY(1f).setDuration(220)
            .setInterpolator(android.view.animation.OvershootInterpolator(3f)).start()
    }
}
