/*
 * Builds a bottom-sheet date picker from three WheelView columns (day, month, year) and converts
 * between Calendar fields and epoch millis in the device's default time zone. show keeps the
 * current choice in a three-slot IntArray that the wheel callbacks share and change. A change of
 * month or year runs refreshDays, which clamps the day and rebuilds the day wheel. Every change,
 * and the initial seeding, goes through emit, which turns the array into local-midnight millis for
 * the caller. format and iso turn stored millis back into display text or a date string.
 */
package com.velrotra.app

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Calendar
import java.util.Locale

/**
 * A scroll-wheel date picker for the Date of Birth field: three wheels
 * (Day · Month · Year) in a bottom sheet. Emits the selected date as epoch
 * millis at local midnight so the caller controls formatting.
 */
object DobWheel {

    /**
     * Indexed by Calendar.MONTH, which runs from 0 for January to 11 for December.
     */
    private val MONTHS = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    )

    /** Format a stored epoch-millis value as a readable string, e.g. "14 June 1998". */
    fun format(millis: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = millis }
        val day = c.get(Calendar.DAY_OF_MONTH)
        val month = MONTHS[c.get(Calendar.MONTH)]
        val year = c.get(Calendar.YEAR)
        return "$day $month $year"
    }

    /** ISO "yyyy-MM-dd" string from epoch millis. */
    fun iso(millis: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = millis }
        // Calendar.MONTH is zero-based, so it needs +1 here. Locale.US keeps the digits ASCII
        // whatever the device locale is. For example, 14 June 1998 gives "1998-06-14".
        return String.format(
            Locale.US,
            "%04d-%02d-%02d",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)
        )
    }

    private fun daysIn(month: Int, year: Int): Int {
        // clear() resets every field first, so only year, month and day 1 decide the result.
        // getActualMaximum then accounts for leap years: month 1 gives 29 for 2024 and 28 for
        // 2023.
        val c = Calendar.getInstance().apply { clear(); set(year, month, 1) }
        return c.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /**
     * Converts dp to pixels and truncates to Int. For example, 46 at density 2.75 gives 126.
     */
    private fun Activity.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private val Activity.col: (Int) -> Int get() = { ContextCompat.getColor(this, it) }

    /** Show the picker. [initialMillis] is the current epoch-millis value, or null for 16 years ago. */
    fun show(activity: Activity, initialMillis: Long?, onChange: (Long) -> Unit) {
        val today = Calendar.getInstance()
        val nowYear = today.get(Calendar.YEAR)

        val init = Calendar.getInstance().apply {
            // With no stored value, the default is the current date moved back 16 years, keeping
            // today's day and month.
            if (initialMillis != null) timeInMillis = initialMillis
            else add(Calendar.YEAR, -16)
        }
        // Shared by all the closures below. Index 0 is the 1-based day, index 1 is the zero-based
        // month, and index 2 is the full year.
        val sel = intArrayOf(
            init.get(Calendar.DAY_OF_MONTH),
            init.get(Calendar.MONTH),
            init.get(Calendar.YEAR)
        ) // day, month, year

        // Holds 101 years, oldest first, ending with the current year.
        val years = (nowYear - 100..nowYear).toList()
        val rowH = activity.dp(46)

        val dayWheel = WheelView(activity, rowH)
        val monthWheel = WheelView(activity, rowH)
        val yearWheel = WheelView(activity, rowH)

        fun refreshDays() {
            // Clamps the day when the new month is shorter. For example, day 31 with February 2023
            // selected becomes 28. Then the day wheel is rebuilt with the clamped value selected.
            val max = daysIn(sel[1], sel[2])
            if (sel[0] > max) sel[0] = max
            dayWheel.post { dayWheel.setItems((1..daysIn(sel[1], sel[2])).map { it.toString() }, sel[0] - 1) }
            emit(onChange, sel)
        }

        // The wheel reports a zero-based index, so index 0 means day 1.
        dayWheel.onSelected = { sel[0] = it + 1; emit(onChange, sel) }
        // Only a real change triggers the day rebuild and emit. Re-reporting the same month does
        // nothing.
        monthWheel.onSelected = { if (it != sel[1]) { sel[1] = it; refreshDays() } }
        yearWheel.onSelected = { if (years[it] != sel[2]) { sel[2] = years[it]; refreshDays() } }

        // Wheels row.
        val wheelsRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // Each wheel is five rows tall, so the middle row sits at the vertical centre. The
            // weights split the width 0.8 : 1.5 : 1.0 among the three wheels.
            addView(dayWheel, LinearLayout.LayoutParams(0, rowH * 5, 0.8f))
            addView(monthWheel, LinearLayout.LayoutParams(0, rowH * 5, 1.5f))
            addView(yearWheel, LinearLayout.LayoutParams(0, rowH * 5, 1.0f))
        }
        val highlight = View(activity).apply {
            background = GradientDrawable().apply {
                cornerRadius = activity.dp(12).toFloat()
                setColor(Color.parseColor("#2B1F55"))
            }
        }
        val wheelStack = FrameLayout(activity).apply {
            // A single-row band centred behind the wheels marks the selected row. It is added
            // first so that wheelsRow draws on top of it.
            addView(highlight, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, rowH, Gravity.CENTER_VERTICAL))
            addView(wheelsRow)
        }

        // Sheet content.
        val sheet = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(22), activity.dp(10), activity.dp(22), activity.dp(22))
            background = GradientDrawable().apply {
                val r = activity.dp(26).toFloat()
                // The eight values are x/y radius pairs for the top-left, top-right, bottom-right
                // and bottom-left corners, so only the top two corners are rounded.
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                setColor(activity.col(R.color.card_bg))
            }
        }
        // Drag handle
        val handle = View(activity).apply {
            background = GradientDrawable().apply {
                cornerRadius = activity.dp(3).toFloat()
                setColor(Color.parseColor("#4A3F7A"))
            }
        }
        sheet.addView(handle, LinearLayout.LayoutParams(activity.dp(40), activity.dp(5)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = activity.dp(14)
        })
        sheet.addView(TextView(activity).apply {
            text = "When's your birthday?"
            setTextColor(activity.col(R.color.text_primary))
            textSize = 21f; setTypeface(typeface, Typeface.BOLD)
        })
        sheet.addView(TextView(activity).apply {
            text = "Your birthday won't be shown publicly."
            setTextColor(activity.col(R.color.text_secondary))
            textSize = 13.5f
            setPadding(0, activity.dp(4), 0, activity.dp(14))
        })
        sheet.addView(wheelStack)

        val done = TextView(activity).apply {
            text = "Done"
            gravity = Gravity.CENTER
            setTextColor(activity.col(R.color.text_primary))
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(R.drawable.gradient_button)
            setPadding(0, activity.dp(15), 0, activity.dp(15))
        }
        sheet.addView(done, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = activity.dp(14)
        })

        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(sheet)
        done.setOnClickListener { dialog.dismiss() }

        // Transparent sheet shell; the rounded card above is the visible surface.
        dialog.setOnShowListener {
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                ?.setBackgroundColor(Color.TRANSPARENT)
            dialog.behavior.skipCollapsed = true
            // Picker owns vertical drag, so the sheet itself can't be dragged.
            dialog.behavior.isDraggable = false
            // Opens straight to full height. Together with skipCollapsed, the sheet never rests in
            // a half-shown state.
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // Seed the wheels with the initial selection.
        dayWheel.setItems((1..daysIn(sel[1], sel[2])).map { it.toString() }, sel[0] - 1)
        monthWheel.setItems(MONTHS, sel[1])
        // indexOf gives -1 for a year outside the list, and coerceAtLeast(0) then selects the
        // first entry.
        yearWheel.setItems(years.map { it.toString() }, years.indexOf(sel[2]).coerceAtLeast(0))
        // The caller receives the starting date once, before the sheet is shown and before any
        // user interaction.
        emit(onChange, sel)

        dialog.show()
    }

    private fun emit(onPick: (Long) -> Unit, sel: IntArray) {
        val c = Calendar.getInstance().apply {
            // clear() zeroes milliseconds and other fields, and set fixes the time to 00:00:00
            // local.
            clear(); set(sel[2], sel[1], sel[0], 0, 0, 0)
        }
        onPick(c.timeInMillis)
    }
}
