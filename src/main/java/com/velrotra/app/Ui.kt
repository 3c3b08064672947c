package com.velrotra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.format.DateUtils
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Small UI helpers shared by every screen: toasts, session expiry, and time formatting. */
object Ui {

    private var lastExpiryRoute = -1L

    fun toast(ctx: Context, msg: String) {
        Toast.makeText(ctx.applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * True for an expired session, which routes the user to sign in: the session is cleared and
     * the task restarts at AuthActivity. Failures arriving together route once.
     */
    fun handleSessionExpired(activity: Activity, e: Exception): Boolean {
        if (e !is SupabaseClient.AuthException || e.message != "SESSION_EXPIRED") return false
        val now = SystemClock.elapsedRealtime()
        if (lastExpiryRoute < 0 || now - lastExpiryRoute > 5_000) {
            lastExpiryRoute = now
            SessionStore.clear(activity)
            activity.startActivity(Intent(activity, AuthActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        activity.finish()
        return true
    }

    /** Epoch millis of an ISO-8601 time such as PostgREST writes (micro- or milliseconds, "Z" or
     *  "+00:00"); 0 when it can't be read. */
    fun parseIso(iso: String): Long {
        val m = Regex("""(\d{4}-\d{2}-\d{2})[T ](\d{2}:\d{2}(?::\d{2})?)(?:\.(\d+))?\s*(Z|[+-]\d{2}(?::?\d{2})?)?""")
            .find(iso.trim()) ?: return 0L
        val time = m.groupValues[2].let { if (it.length == 5) "$it:00" else it }
        val millis = (m.groupValues[3] + "000").take(3)
        val zone = m.groupValues[4].let {
            when {
                it.isEmpty() || it == "Z" -> "+0000"
                it.length == 3 -> it + "00"
                else -> it.replace(":", "")
            }
        }
        return try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                .parse("${m.groupValues[1]}T$time.$millis$zone")?.time ?: 0L
        } catch (_: Exception) {
            0L
        }
    }

    fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /** m:ss, e.g. 75 000 ms gives "1:15". */
    fun duration(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        return "%d:%02d".format(s / 60, s % 60)
    }

    /** "Online" within five minutes of the last activity, else "Last seen …". */
    fun presence(lastSeen: String?): String {
        val t = lastSeen?.let { parseIso(it) } ?: 0L
        if (t <= 0) return ""
        val ago = System.currentTimeMillis() - t
        return when {
            ago <= 300_000 -> "Online"
            ago < 3_600_000 -> "Last seen ${ago / 60_000}m ago"
            DateUtils.isToday(t) -> "Last seen today at ${clock(t)}"
            ago < 7 * 86_400_000L -> "Last seen ${SimpleDateFormat("EEE", Locale.getDefault()).format(Date(t))} at ${clock(t)}"
            else -> "Last seen ${SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(t))}"
        }
    }

    /** A list row's time: the clock for today, "Yesterday", the weekday within a week, else the date. */
    fun listTime(ms: Long): String {
        if (ms <= 0) return ""
        val days = (startOfDay(System.currentTimeMillis()) - startOfDay(ms)) / 86_400_000L
        return when {
            days <= 0 -> clock(ms)
            days == 1L -> "Yesterday"
            days < 7 -> SimpleDateFormat("EEE", Locale.getDefault()).format(Date(ms))
            else -> SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(ms))
        }
    }

    /** The time of day, e.g. "14:05". */
    fun clock(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

    private fun startOfDay(ms: Long): Long = java.util.Calendar.getInstance().apply {
        timeInMillis = ms
        set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
        set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
    }.timeInMillis
}
