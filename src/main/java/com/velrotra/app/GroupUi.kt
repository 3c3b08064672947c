package com.velrotra.app

import android.content.Context
import android.graphics.Color
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Labels, times, sender colours and per-group drafts shared by the group screens. */
object GroupUi {

    // Bright enough to read on the dark bubbles; a user always gets the same one.
    private val SENDER_COLORS = arrayOf(
        "#FF8A65", "#4FC3F7", "#81C784", "#FFD54F", "#BA68C8",
        "#F06292", "#4DB6AC", "#9575CD", "#AED581", "#64B5F6",
    )

    /** A stable colour for a member's name, picked from the user id. */
    fun senderColor(userId: String): Int =
        Color.parseColor(SENDER_COLORS[(userId.hashCode() and 0x7fffffff) % SENDER_COLORS.size])

    /** Human label for a group's privacy value. */
    fun privacyLabel(privacy: String): String = when (privacy) {
        "public_open" -> "Public group"
        "public_request" -> "Public group · approval to join"
        else -> "Private group"
    }

    /** "Today", "Yesterday", a weekday-and-date within the year, else the full date. */
    fun dayLabel(ms: Long): String {
        val day = Calendar.getInstance().apply { timeInMillis = ms }
        val today = Calendar.getInstance()
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        fun same(a: Calendar, b: Calendar) =
            a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
        return when {
            same(day, today) -> "Today"
            same(day, yesterday) -> "Yesterday"
            day.get(Calendar.YEAR) == today.get(Calendar.YEAR) ->
                SimpleDateFormat("EEE, d MMM", Locale.getDefault()).format(Date(ms))
            else -> SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(ms))
        }
    }

    /** The time of day, e.g. "14:05". */
    fun clock(ms: Long): String = Ui.clock(ms)

    private fun drafts(ctx: Context) = ctx.getSharedPreferences("group_drafts", Context.MODE_PRIVATE)

    /** The unsent text kept for a group, "" when none. */
    fun draft(ctx: Context, groupId: String): String = drafts(ctx).getString(groupId, "") ?: ""

    /** Keeps [text] as the group's draft; a blank text removes it. */
    fun setDraft(ctx: Context, groupId: String, text: String) {
        val e = drafts(ctx).edit()
        if (text.isBlank()) e.remove(groupId) else e.putString(groupId, text)
        e.apply()
    }
}
