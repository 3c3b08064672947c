/*
 * Builds the live-class screens in code: extension functions on Context create styled views,
 * drawables and layout params, with colors as hex strings and sizes in dp converted through dp.
 * Small builders such as label and shape feed larger ones such as primaryButton, chip and
 * sheetTitle. sheet wraps content that a caller adds through its build lambda in a scrolling,
 * expanded bottom-sheet dialog. naira and timeAgoLive format amounts and durations for display.
 */
package com.velrotra.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.NumberFormat
import java.util.Locale

const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * Multiplies by screen density and truncates, so at density 2.75 a value of 3 gives 8.25 and
 * becomes 8 pixels.
 */
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

/** ₦ with thousands separators and at most two decimals; whole amounts show no decimals. */
fun naira(n: Double): String {
    val nf = NumberFormat.getNumberInstance(Locale.US)
    // A whole number has no remainder mod 1, so 1500.0 shows as ₦1,500 while 1234.5 shows as
    // ₦1,234.5; Locale.US fixes comma grouping whatever the device locale.
    nf.maximumFractionDigits = if (n % 1.0 == 0.0) 0 else 2
    return "\u20A6" + nf.format(n)
}

/**
 * Color.parseColor throws on a malformed hex string; radius and stroke width are in dp, and no
 * stroke is drawn when stroke is null.
 */
fun Context.shape(fill: String, radiusDp: Int, stroke: String? = null, strokeDp: Int = 1): GradientDrawable =
    GradientDrawable().apply {
        setColor(Color.parseColor(fill))
        cornerRadius = dp(radiusDp).toFloat()
        if (stroke != null) setStroke(dp(strokeDp), Color.parseColor(stroke))
    }

fun Context.gradient(
    from: String,
    to: String,
    radiusDp: Int = 0,
    angle: GradientDrawable.Orientation = GradientDrawable.Orientation.TL_BR,
): GradientDrawable = GradientDrawable(angle, intArrayOf(Color.parseColor(from), Color.parseColor(to))).apply {
    cornerRadius = dp(radiusDp).toFloat()
}

/**
 * Width and height are taken as raw pixels, so callers pass MATCH, WRAP or an already converted
 * value such as dp(50).
 */
fun lp(w: Int, h: Int, weight: Float = 0f) =
    LinearLayout.LayoutParams(w, h, weight)

// Sets the margins in dp and returns the params for chaining.
fun LinearLayout.LayoutParams.m(ctx: Context, l: Int = 0, t: Int = 0, r: Int = 0, b: Int = 0) =
    apply { setMargins(ctx.dp(l), ctx.dp(t), ctx.dp(r), ctx.dp(b)) }

fun Context.vbox(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
fun Context.hbox(center: Boolean = true): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    if (center) gravity = Gravity.CENTER_VERTICAL
}

fun Context.label(
    s: CharSequence,
    size: Float = 14f,
    color: String = "#FFFFFF",
    bold: Boolean = false,
    maxLines: Int = 0,
): TextView = TextView(this).apply {
    text = s
    setTextSize(size); setTextColor(Color.parseColor(color))
    if (bold) setTypeface(typeface, Typeface.BOLD)
    // A maxLines of 0 leaves the line count unlimited; any positive value also ellipsizes overflow
    // at the end.
    if (maxLines > 0) { this.maxLines = maxLines; ellipsize = TextUtils.TruncateAt.END }
    includeFontPadding = false
}

fun Context.spacer(heightDp: Int): View = View(this).apply { layoutParams = lp(MATCH, dp(heightDp)) }

fun Context.icon(
    res: Int,
    tint: String = "#FFFFFF",
    sizeDp: Int = 22,
): ImageView = ImageView(this).apply {
    setImageResource(res)
    setColorFilter(Color.parseColor(tint))
    layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
}

fun Context.iconButton(
    res: Int,
    tint: String = "#FFFFFF",
    bg: String? = "#33FFFFFF",
    sizeDp: Int = 40,
    padDp: Int = 10,
    desc: String? = null,
    onClick: () -> Unit,
): ImageView = ImageView(this).apply {
    setImageResource(res)
    setColorFilter(Color.parseColor(tint))
    val p = dp(padDp); setPadding(p, p, p, p)
    // The radius is half the size, so the background is a circle, 20dp on the default 40dp button;
    // a null bg leaves none.
    if (bg != null) background = shape(bg, sizeDp / 2)
    layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
    contentDescription = desc
    isClickable = true
    isFocusable = true
    setOnClickListener { onClick() }
}

fun Context.primaryButton(text: String, onClick: () -> Unit): TextView = label(text, 15f, "#FFFFFF", bold = true).apply {
    gravity = Gravity.CENTER
    background = gradient("#8C36FF", "#6A1FD0", 14, GradientDrawable.Orientation.LEFT_RIGHT)
    layoutParams = lp(MATCH, dp(50))
    isClickable = true; isFocusable = true
    // Callers can switch the button off through isEnabled; the listener checks it before calling
    // onClick.
    setOnClickListener { if (isEnabled) onClick() }
}

fun Context.ghostButton(text: String, color: String = "#B388FF", onClick: () -> Unit): TextView = label(text, 14f, color, bold = true).apply {
    gravity = Gravity.CENTER
    background = shape("#1F1B2E", 14, "#2E2547")
    layoutParams = lp(MATCH, dp(46))
    isClickable = true; isFocusable = true
    setOnClickListener { if (isEnabled) onClick() }
}

/** Small chip / pill badge. */
fun Context.chip(
    text: String,
    fill: String,
    color: String,
    size: Float = 11f,
): TextView = label(text, size, color, bold = true).apply {
    background = shape(fill, 20)
    setPadding(dp(10), dp(5), dp(10), dp(5))
}

fun Context.field(hint: String, multiline: Boolean = false): EditText = EditText(this).apply {
    this.hint = hint
    setHintTextColor(Color.parseColor("#6F6985"))
    setTextColor(Color.WHITE)
    setTextSize(15f)
    background = shape("#1F1B2E", 14, "#2E2547")
    setPadding(dp(14), dp(12), dp(14), dp(12))
    // Multiline fields grow from 2 to 4 lines with text anchored at the top; others are forced to
    // a single line.
    if (multiline) { minLines = 2; maxLines = 4; gravity = Gravity.TOP } else setSingleLine(true)
}

fun Context.sectionLabel(text: String): TextView =
    label(text, 12.5f, "#B388FF", bold = true).apply {
        // this@sectionLabel is needed because inside apply this is the TextView, while m expects a
        // Context for its dp conversion.
        layoutParams = lp(MATCH, WRAP).m(this@sectionLabel, 0, 14, 0, 6)
    }

fun Context.switchView(): SwitchCompat = SwitchCompat(this).apply {
    // White thumb on a purple track when checked, greys otherwise.
    val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
    // ColorStateList uses the first matching state set and the empty set matches anything, so the
    // checked entry must come first.
    thumbTintList = ColorStateList(states, intArrayOf(Color.WHITE, Color.parseColor("#B9B3CC")))
    trackTintList = ColorStateList(states, intArrayOf(Color.parseColor("#8C36FF"), Color.parseColor("#3A3452")))
}

/**
 * Bottom sheet scaffold. Builds the content, wraps it in a NestedScrollView and opens the
 * sheet fully expanded.
 */
fun Context.sheet(build: (container: LinearLayout, dialog: BottomSheetDialog) -> Unit): BottomSheetDialog {
    val dialog = BottomSheetDialog(this)
    val container = vbox()
    container.background = GradientDrawable().apply {
        setColor(Color.parseColor("#0E0A18"))
        // Only the top corners are rounded at 24dp: the array pairs x and y radii for top-left,
        // top-right, bottom-right and bottom-left in turn.
        cornerRadii = floatArrayOf(
            dp(24).toFloat(), dp(24).toFloat(), dp(24).toFloat(), dp(24).toFloat(),
            0f, 0f, 0f, 0f,
        )
        setStroke(dp(1), Color.parseColor("#2E2547"))
    }
    container.setPadding(dp(18), dp(10), dp(18), dp(22))

    // grab handle
    container.addView(View(this).apply {
        // The grab handle is added before build runs, so it always sits above the caller's
        // content.
        background = shape("#3A3452", 3); layoutParams = lp(dp(40), dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(14)
        }
    })

    build(container, dialog)

    // The whole sheet content scrolls.
    val scroll = NestedScrollView(this).apply { addView(container, FrameLayout.LayoutParams(MATCH, WRAP)) }
    dialog.setContentView(scroll)

    dialog.window?.setSoftInputMode(
        android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
    )

    dialog.setOnShowListener {
        // The Material sheet frame is made transparent so the container's rounded top corners and
        // stroke show through.
        dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.setBackgroundColor(Color.TRANSPARENT)
        // Open fully expanded, skipping the collapsed state.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // With skipCollapsed, dragging down hides the sheet instead of stopping at a collapsed
        // height.
        dialog.behavior.skipCollapsed = true
    }
    return dialog
}

fun Context.sheetTitle(title: String, sub: String? = null): View = vbox().apply {
    addView(label(title, 20f, "#FFFFFF", bold = true))
    if (sub != null) addView(label(sub, 13f, "#9C97B0").apply {
        layoutParams = lp(MATCH, WRAP).m(this@sheetTitle, 0, 4, 0, 0)
    })
    layoutParams = lp(MATCH, WRAP).m(this@sheetTitle, 0, 0, 0, 10)
}

fun timeAgoLive(ms: Long): String {
    // Elapsed seconds, clamped at zero so a start time in the future reads as just started.
    val d = ((System.currentTimeMillis() - ms) / 1000).coerceAtLeast(0)
    // Under a minute reads as just started, under an hour as whole minutes, beyond that as hours
    // plus zero-padded minutes: 3725 seconds gives Live for 1h 02m.
    return when {
        d < 60 -> "Started just now"
        d < 3600 -> "Started ${d / 60} min ago"
        else -> "Live for ${d / 3600}h ${(d % 3600 / 60).toString().padStart(2, '0')}m"
    }
}
