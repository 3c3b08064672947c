/*
 * Builds the recurring pieces of rights screens on top of GroupScreen helpers: a header with a
 * save icon, dark rounded cards, a member card, switch rows, thin dividers and a sample-message
 * tag preview. Each helper builds views and returns them for the caller to place. Passed-in
 * callbacks run later, from click or checked-change listeners. tagPreview captures its TextView in
 * a local paint function, so later calls through the returned setter restyle that same view.
 */
package com.velrotra.app

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat

/** Shared shell for the rights screens. */
abstract class RightsScreen : GroupScreen() {

    protected fun saveHeader(title: String, onSave: () -> Unit): LinearLayout {
        val h = header(title)
        // onSave runs only when the icon is tapped, not while the header is built.
        h.addView(iconButton(R.drawable.grp_ic_check, "#FFFFFF", null, 44, 11, "Save") { onSave() })
        return h
    }

    protected fun cardBox(): LinearLayout = vbox().apply {
        background = shape("#14101F", 16)
        setPadding(dp(16), dp(6), dp(12), dp(6))
    }

    /** Avatar + name (+ a subtitle line). */
    protected fun personCard(p: GroupRepository.Person, subtitle: String?): View {
        val row = hbox()
        row.gravity = Gravity.CENTER_VERTICAL
        row.background = shape("#14101F", 16)
        row.setPadding(dp(14), dp(12), dp(14), dp(12))
        row.addView(AvatarView(this, 52).apply { set(p.avatarUrl, p.initials) })
        val col = vbox()
        col.addView(label(p.name, 16.5f, "#FFFFFF", true, 1))
        // Without an explicit subtitle, the present parts are joined; e.g. username "x" with a
        // null school gives "@x", and with both null the result is empty, so no second line is
        // added.
        val sub = subtitle ?: listOfNotNull(p.username?.let { "@$it" }, p.school).joinToString(" · ")
        if (sub.isNotBlank()) {
            col.addView(label(sub, 12.5f, "#9C97B0", false, 1).apply {
                layoutParams = lp(-1, -2).m(this@RightsScreen, 0, 3, 0, 0)
            })
        }
        // Zero width with weight 1 lets the text column take the space left beside the avatar.
        row.addView(col, lp(0, -2, 1f).m(this, 14, 0, 0, 0))
        return row
    }

    /** A title + Material switch row (also toggles on a tap of the row). */
    protected fun toggleRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit): View {
        val row = hbox()
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(0, dp(13), 0, dp(13))
        row.addView(label(title, 15.5f, "#FFFFFF"), lp(0, -2, 1f))
        val sw = SwitchCompat(this).apply {
            isChecked = checked
            thumbTintList = ColorStateList.valueOf(Color.WHITE)
            // The checked state set gives purple; the empty set matches every other state and must
            // come last, because the first matching set wins.
            trackTintList = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf(),
                ),
                intArrayOf(Color.parseColor("#8C36FF"), Color.parseColor("#4A4166")),
            )
            // Set after isChecked, so the initial value does not fire onChange; row taps reach it
            // too through toggle().
            setOnCheckedChangeListener { _, c -> onChange(c) }
        }
        row.addView(sw)
        row.setOnClickListener { sw.toggle() }
        return row
    }

    protected fun hairline(): View = View(this).apply {
        setBackgroundColor(Color.parseColor("#1A1528"))
        layoutParams = lp(-1, 1)
    }

    /** A sample-message preview: the member's colored name + a tag in [color].
     *  Returns the view plus a setter to refresh the tag. */
    protected fun tagPreview(p: GroupRepository.Person, fallbackTag: String, color: String): TagPreview {
        val tv = TextView(this).apply {
            textSize = 15f
            setPadding(dp(14), dp(12), dp(14), dp(12))
            background = shape("#1C1630", 14)
        }
        fun paint(text: String) {
            // Blank or whitespace-only text falls back to fallbackTag; if that is empty as well,
            // only the name is shown.
            val tag = text.trim().ifEmpty { fallbackTag }
            val ssb = android.text.SpannableStringBuilder(p.name)
            ssb.setSpan(android.text.style.ForegroundColorSpan(GroupUi.senderColor(p.id)),
                0, ssb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                0, ssb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (tag.isNotEmpty()) {
                // The tag styling also covers the separating spaces.
                val start = ssb.length
                // The name spans are EXCLUSIVE_EXCLUSIVE, so this appended text does not pick up
                // their color or bold.
                ssb.append("   ").append(tag)
                ssb.setSpan(android.text.style.ForegroundColorSpan(Color.parseColor(color)),
                    start, ssb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(android.text.style.RelativeSizeSpan(0.85f),
                    start, ssb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            tv.text = ssb
        }
        // The first paint shows fallbackTag before any setter call.
        paint("")
        // The setter keeps the captured tv and p, so each call rebuilds the whole text.
        return TagPreview(tv, ::paint)
    }
}
