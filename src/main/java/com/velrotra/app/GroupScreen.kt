/*
 * Base activity for the group screens that builds its views in code rather than from layout files.
 * screen() and header() make the black page with a fixed header over a scrolling body, and the
 * other helpers supply rows, inputs and bottom sheets for subclasses to fill. In pickPeople, a
 * debounced search job fills a list of rows whose checkboxes read and toggle one shared map of
 * chosen people; that map outlives every new search. The map goes to the caller only when the
 * action button is pressed. fail() is the shared error path for these sheets and for subclasses.
 */
package com.velrotra.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared view and dialog helpers for the group screens.
 */
abstract class GroupScreen : AppCompatActivity() {

    /**
     * Rethrows cancellation so coroutine cancellation keeps propagating instead of showing a
     * toast. Stops early when the session-expiry handler reports it dealt with the error. Wraps a
     * non-Exception Throwable so that Net.message, which takes an Exception, can build the toast
     * text.
     */
    internal fun fail(e: Throwable, fallback: String) {
        if (e is CancellationException) throw e
        if (e is Exception && Ui.handleSessionExpired(this, e)) return
        val ex = e as? Exception ?: Exception(e)
        Ui.toast(this, Net.message(ex, fallback))
    }

    /** Sets the screen up (black, [header] over a scrolling body) and returns the body. */
    protected fun screen(header: View): LinearLayout {
        // System bars are set to the same black as the root so the screen reads as one surface.
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        val root = vbox().apply { setBackgroundColor(Color.BLACK) }
        root.addView(header)
        val body = vbox().apply { setPadding(dp(18), dp(10), dp(18), dp(32)) }
        // With height 0 and weight 1, the scroll view takes all the height the header leaves.
        // isFillViewport stretches the body to at least the visible area.
        root.addView(NestedScrollView(this).apply {
            isFillViewport = true
            // The body wraps its content height inside the scroll view, so it can grow past the
            // screen and scroll.
            addView(body, FrameLayout.LayoutParams(MATCH, WRAP))
        }, lp(MATCH, 0, 1f))
        setContentView(root)
        return body
    }

    /**
     * Black header row with a back button, a title and an optional subtitle.
     * [onBack] defaults to finishing the activity.
     */
    protected fun header(title: String, sub: String? = null, onBack: () -> Unit = { finish() }): LinearLayout {
        val row = hbox().apply {
            setBackgroundColor(Color.BLACK)
            setPadding(dp(6), dp(8), dp(12), dp(8))
        }
        row.addView(iconButton(R.drawable.chat_ic_back_arrow, "#FFFFFF", null, 44, 11, "Back") { onBack() })
        val titles = vbox()
        titles.addView(label(title, 19f, "#FFFFFF", true, 1))
        // Only a null subtitle is skipped; an empty string still adds an empty line.
        if (sub != null) titles.addView(label(sub, 12f, "#9C97B0", false, 1).apply {
            layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).m(this@GroupScreen, 0, 3, 0, 0)
        })
        // Width 0 with weight 1 lets the title column take the rest of the row after the back
        // button.
        row.addView(titles, lp(0, WRAP_CONTENT, 1f))
        return row
    }

    /**
     * Height is a raw 1 pixel and is not scaled by dp.
     */
    protected fun divider(): View = View(this).apply {
        setBackgroundColor(Color.parseColor("#1A1528"))
        layoutParams = lp(MATCH_PARENT, 1)
    }

    /**
     * Uses the first character of name as the initial; an empty name gives an empty initial.
     */
    protected fun groupAvatar(url: String?, name: String, sizeDp: Int): AvatarView =
        AvatarView(this, sizeDp).apply { set(url, name.take(1)) }

    /**
     * Bottom-sheet people picker. Passes the chosen people to [onDone];
     * [exclude] is handed to the search so those people are left out.
     */
    protected fun pickPeople(
        exclude: Set<String>,
        actionLabel: String,
        onDone: (List<GroupRepository.Person>) -> Unit,
    ) {
        // Chosen people are keyed by id in insertion order, so onDone receives them in the order
        // they were picked. Because the map lives outside render, picks survive new searches. job
        // holds the one search that is still allowed to finish.
        val chosen = linkedMapOf<String, GroupRepository.Person>()
        var job: Job? = null

        sheet { root, dlg ->
            root.addView(sheetTitle("Add people", "Search by name or username"))

            val search = field("Search people").apply {
                layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).m(this@GroupScreen, 0, 4, 0, 10)
            }
            root.addView(search)

            val selectedLabel = label("", 12.5f, "#B388FF", true).apply {
                layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).m(this@GroupScreen, 2, 0, 0, 8)
            }
            root.addView(selectedLabel)

            val list = vbox()
            root.addView(list, lp(MATCH_PARENT, WRAP_CONTENT))

            fun refreshSelected() {
                // For example, three picks show "3 selected"; with no picks the label is blank.
                selectedLabel.text = if (chosen.isEmpty()) "" else "${chosen.size} selected"
            }

            fun render(items: List<GroupRepository.Person>) {
                // Each search result replaces the whole list.
                list.removeAllViews()
                if (items.isEmpty()) {
                    list.addView(label("No one found", 13.5f, "#9C97B0").apply {
                        setPadding(dp(4), dp(12), 0, dp(12))
                    })
                    return
                }
                for (p in items) {
                    val row = hbox().apply {
                        setPadding(dp(4), dp(8), dp(4), dp(8))
                    }
                    row.addView(AvatarView(this@GroupScreen, 42).apply { set(p.avatarUrl, p.initials) })
                    val col = vbox()
                    col.addView(label(p.name, 15f, "#FFFFFF", true, 1))
                    // Username "ana" and school "North" give "@ana · North". If both are null the
                    // result is empty and the line is skipped.
                    val sub = listOfNotNull(p.username?.let { "@$it" }, p.school).joinToString(" · ")
                    if (sub.isNotBlank()) col.addView(label(sub, 12f, "#9C97B0", false, 1).apply {
                        layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).m(this@GroupScreen, 0, 3, 0, 0)
                    })
                    row.addView(col, lp(0, WRAP_CONTENT, 1f).m(this@GroupScreen, 12, 0, 8, 0))

                    val box = TextView(this@GroupScreen).apply {
                        gravity = Gravity.CENTER
                        setTextColor(Color.WHITE)
                    }
                    fun paintBox() {
                        // Reads the shared map on every repaint, so a person picked earlier shows
                        // as ticked when a later search lists them again.
                        val on = chosen.containsKey(p.id)
                        box.text = if (on) "✓" else ""
                        box.background = if (on) shape("#8C36FF", 12) else shape("#00000000", 12, "#4A4166", 2)
                    }
                    paintBox()
                    row.addView(box, lp(dp(24), dp(24)))

                    row.setOnClickListener {
                        // Tapping a row again removes the person, so repeated taps toggle the
                        // pick.
                        if (chosen.containsKey(p.id)) chosen.remove(p.id) else chosen[p.id] = p
                        paintBox()
                        refreshSelected()
                    }
                    list.addView(row)
                }
            }

            fun load(q: String) {
                // Each keystroke cancels the pending search. With the 250 ms wait, only a query
                // followed by 250 ms without typing reaches the server, while the empty query runs
                // at once.
                job?.cancel()
                job = lifecycleScope.launch {
                    // gentle debounce
                    delay(if (q.isEmpty()) 0 else 250)
                    try {
                        val people = GroupRepository.searchPeople(this@GroupScreen, q, exclude)
                        render(people)
                    } catch (e: Exception) {
                        // A cancelled stale search ends here without a toast and never calls
                        // render, so old results cannot overwrite newer ones.
                        if (e is CancellationException) throw e
                        fail(e, "Couldn't load people")
                    }
                }
            }

            search.doAfterTextChanged { load(it?.toString().orEmpty()) }
            // Fills the list straight away with the results for an empty query.
            load("")

            root.addView(
                primaryButton(actionLabel) {
                    if (chosen.isEmpty()) {
                        Ui.toast(this@GroupScreen, "Pick at least one person")
                        return@primaryButton
                    }
                    // Copies the picks before the sheet is dismissed and passes that list to
                    // onDone after the dismissal.
                    val picked = chosen.values.toList()
                    dlg.dismiss()
                    onDone(picked)
                },
                lp(MATCH_PARENT, dp(50)).m(this@GroupScreen, 0, 14, 0, 0),
            )
        }.show()
    }

    /** Yes/cancel confirmation sheet. */
    internal fun confirm(
        title: String,
        message: String,
        positive: String,
        danger: Boolean = false,
        onYes: () -> Unit,
    ) {
        sheet { root, dlg ->
            root.addView(sheetTitle(title, message))
            root.addView(spacer(8))
            root.addView(
                primaryButton(positive) { dlg.dismiss(); onYes() }.apply {
                    // The danger style only swaps the button background for a red gradient; the
                    // label and click action stay the same.
                    if (danger) background = gradient("#FF2D55", "#C4153B", 14, GradientDrawable.Orientation.LEFT_RIGHT)
                }
            )
            root.addView(
                ghostButton("Cancel", "#9C97B0") { dlg.dismiss() },
                lp(MATCH_PARENT, dp(46)).m(this@GroupScreen, 0, 10, 0, 0),
            )
        }.show()
    }

    /** A clickable icon-and-label row for an options sheet. */
    protected fun sheetAction(
        root: LinearLayout,
        iconRes: Int,
        text: String,
        color: String = "#FFFFFF",
        onClick: () -> Unit,
    ) {
        val row = hbox().apply {
            setPadding(dp(4), dp(13), dp(4), dp(13))
        }
        row.addView(icon(iconRes, color, 22))
        row.addView(label(text, 15.5f, color, false), lp(WRAP_CONTENT, WRAP_CONTENT).m(this, 16, 0, 0, 0))
        row.isClickable = true
        // The row as a whole is the touch target, so a tap on the icon or the text runs onClick.
        row.setOnClickListener { onClick() }
        root.addView(row)
    }

    /** An input in the field style, pre-filled with [value]. */
    protected fun editText(hint: String, multiline: Boolean, value: String = ""): EditText =
        field(hint, multiline).apply { setText(value) }

    /** A black frame that fills its parent. */
    protected fun matchFrame(): FrameLayout = FrameLayout(this).apply {
        setBackgroundColor(Color.BLACK)
        // The layout params are set on the frame itself, so it fills its parent even when added
        // without params.
        layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
    }
}
